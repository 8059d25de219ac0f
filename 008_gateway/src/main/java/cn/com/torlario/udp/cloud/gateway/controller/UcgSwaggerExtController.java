/*
 * Exposes GET /api/routes, which returns whatever service instances the discovery client reports
 * for the given serviceId.
 */
package cn.com.torlario.udp.cloud.gateway.controller;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@ResponseBody
@RequestMapping("/api")
public class UcgSwaggerExtController {

    @Autowired
    private DiscoveryClient discoveryClient;

    @GetMapping("/routes")
    public List<ServiceInstance> routes(@RequestParam("serviceId") String serviceId) {
        // serviceId is a required request parameter, so Spring rejects calls that omit it.
        return discoveryClient.getInstances(serviceId);
    }
}
