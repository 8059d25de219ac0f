/*
 * Wraps another Ribbon balancer so that a shared rule can be pointed at one client's servers. The
 * name, statistics and server lists come from the wrapped balancer, with the lists returned as
 * fresh copies. The server-changing and choosing calls throw NotImplementedException, so a rule
 * given this wrapper can only read from it.
 */
package cn.com.torlario.udp.cloud.gateway.lb;

import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class GrayLoadBalancer extends BaseLoadBalancer {

    private ILoadBalancer loadBalancer;

    @Override
    public String getName() {
        // Returns null when the wrapped balancer is not a BaseLoadBalancer, since only that type
        // has a name here.
        if (loadBalancer instanceof BaseLoadBalancer) {
            return ((BaseLoadBalancer) loadBalancer).getName();
        }
        else {
            return null;
        }
    }

    /**
     * The wrapped balancer's statistics, so rules that filter by server health see the real ones.
     */
    @Override
    public LoadBalancerStats getLoadBalancerStats() {
        if (loadBalancer instanceof AbstractLoadBalancer) {
            return ((AbstractLoadBalancer) loadBalancer).getLoadBalancerStats();
        }
        else {
            return super.getLoadBalancerStats();
        }
    }

    /**
     * super() builds an empty BaseLoadBalancer whose own server list these overrides bypass. The
     * wrapped balancer must not be null, because the server-list methods dereference it.
     */
    public GrayLoadBalancer(ILoadBalancer loadBalancer) {
        super();
        this.loadBalancer = loadBalancer;
    }

    public void addServers(List<Server> newServers) {
        throw new NotImplementedException();
    }

    public Server chooseServer(Object key) {
        throw new NotImplementedException();
    }

    public void markServerDown(Server server) {
        throw new NotImplementedException();
    }

    public List<Server> getServerList(boolean availableOnly) {
        throw new NotImplementedException();
    }

    @Override
    public List<Server> getReachableServers() {
        // Copies into a new list, so a rule that changes the result leaves the wrapped balancer's
        // list as it was.
        List<Server> gServers = new ArrayList<>();

        List<Server> reachableServers = loadBalancer.getReachableServers();
        for (Server server : reachableServers) {
            gServers.add(server);
        }

        return gServers;
    }

    @Override
    public List<Server> getAllServers() {
        // Copies the same way as getReachableServers, but over all servers, reachable or not.
        List<Server> gServers = new ArrayList<>();

        List<Server> allServers = loadBalancer.getAllServers();
        for (Server server : allServers) {
            gServers.add(server);
        }

        return gServers;
    }
}
