/*
 * Loads Sentinel gateway flow-control rules and API group definitions from the JSON strings in
 * config. reload first parses the rules, passes them to GatewayRuleManager and replaces the rule
 * list and per-resource response map. It then parses the API groups, passes them to
 * GatewayApiDefinitionManager and replaces the group set. The fields are only ever assigned
 * complete collections, though between the two phases readers can see new rules alongside the old
 * groups.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgFlowInConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgResponse;

import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiDefinition;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPathPredicateItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.GatewayApiDefinitionManager;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UcgFlowInDepository extends UcgDepository<UcgFlowInConfig> {

	protected List<UcgFlowInConfig.Rule> rules = new ArrayList<>();

	protected Set<UcgFlowInConfig.ApiGroup> apiGroups = new HashSet<>();

	protected Map<String, UcgResponse> responseMap = new HashMap<>(16);

	public UcgFlowInDepository(UcgFlowInConfig config) {
		super(config);
	}

	@Override
	public synchronized void reload() {
		// 限流规则
		Set<GatewayFlowRule> gatewayFlowRules = new HashSet<>();
		List<UcgFlowInConfig.Rule> rules = new ArrayList<>();
		Map<String, UcgResponse> newResponseMap = new HashMap<>(16);

		for (String ruleStr : ucgConfig.getRules()) {
			UcgFlowInConfig.Rule rule = this.jsonParse(ruleStr, UcgFlowInConfig.Rule.class);
			// Unparsable rules and blank or missing resources are skipped. A duplicate resource keeps
			// the later rule's response in the map.
			if (rule != null && rule.getResource() != null && !rule.getResource().trim().equals("")) {
				gatewayFlowRules.add(rule);
				rules.add(rule);
				newResponseMap.put(rule.getResource(), rule.getResponse());
			}
		}
		// loadRules replaces the gateway flow rules loaded before. Because they sit in a HashSet,
		// rules equal under their equals method are passed once, while the rules list keeps each
		// one.
		GatewayRuleManager.loadRules(gatewayFlowRules);

		// The list and map are swapped only after both are fully built.
		this.rules = rules;
		responseMap = newResponseMap;

		// api分组规则
		Set<UcgFlowInConfig.ApiGroup> apiGroups = new HashSet<>();
		Set<ApiDefinition> apiDefinitions = new HashSet<>();
		for (String groupStr : ucgConfig.getApiGroups()) {
			UcgFlowInConfig.ApiGroup group = this.jsonParse(groupStr, UcgFlowInConfig.ApiGroup.class);
			// A group that fails to parse is logged and skipped, and the remaining groups still
			// load.
			if (group == null) {
				logger.error("[udp-cloud-gateway]: api group parse error: {}", groupStr);
				continue;
			}

			ApiDefinition apiDefinition = new ApiDefinition(group.getApiName());
			// A fresh empty set is installed first so that the items can be added through
			// getPredicateItems.
			apiDefinition.setPredicateItems(new HashSet<>());
			for (ApiPathPredicateItem item : group.getPredicateItems()) {
				apiDefinition.getPredicateItems().add(item);
			}
			apiGroups.add(group);
			apiDefinitions.add(apiDefinition);
		}
		// This replaces the API definitions loaded before with this set, even when the set is
		// empty.
		GatewayApiDefinitionManager.loadApiDefinitions(apiDefinitions);
		// The group set is assigned last, after Sentinel already holds the matching definitions.
		this.apiGroups = apiGroups;
	}

	public Set<UcgFlowInConfig.ApiGroup> getApiGroups() {
		return apiGroups;
	}

	public List<UcgFlowInConfig.Rule> getRules() {
		return rules;
	}

	public UcgResponse getResponse(String key) {
		return responseMap.get(key);
	}

}
