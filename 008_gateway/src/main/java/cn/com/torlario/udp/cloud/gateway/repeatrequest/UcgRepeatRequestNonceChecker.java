/*
 * Abstract base for nonce replay checks; it holds only the depository, from which subclasses read
 * settings such as the cache time.
 */
package cn.com.torlario.udp.cloud.gateway.repeatrequest;

import cn.com.torlario.udp.cloud.gateway.depositories.UcgRepeatRequestDepository;

public abstract class UcgRepeatRequestNonceChecker {

    protected UcgRepeatRequestDepository depository;

    public UcgRepeatRequestNonceChecker(UcgRepeatRequestDepository depository) {
        this.depository = depository;
    }

    public abstract boolean check(String nonce);
}
