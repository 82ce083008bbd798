// Stand-in for the Samsung Knox SDK's DomainFilterRule (not served by any registry): the domains one app
// may not and may reach.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.Collections;
import java.util.List;

public class DomainFilterRule {
    /** Passed to Firewall.removeDomainFilterRules to remove every rule. */
    public static final List<DomainFilterRule> CLEAR_ALL = Collections.emptyList();

    private final AppIdentity application;
    private final List<String> denyDomains;
    private final List<String> allowDomains;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.application = application;
        this.denyDomains = denyDomains;
        this.allowDomains = allowDomains;
    }
}
