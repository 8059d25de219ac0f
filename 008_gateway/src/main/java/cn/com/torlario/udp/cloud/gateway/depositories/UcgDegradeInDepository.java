/*
 * Turns the JSON degrade rules from config into Sentinel circuit-breaking rules and keeps the
 * response configured for each resource. reload builds a new list and a new map and then assigns
 * them to the fields. getResponse returns null for a resource that has no rule.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgDegradeInConfig;
import cn.com.torlario.udp.cloud.gateway.config.UcgResponse;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UcgDegradeInDepository extends UcgDepository<UcgDegradeInConfig> {

	protected Map<String, UcgResponse> responseMap = new HashMap<>(16);

	protected List<UcgDegradeInConfig.Rule> rules = new ArrayList<>();

	public UcgDegradeInDepository(UcgDegradeInConfig config) {
		super(config);
	}

	/**
	 * Parses each JSON rule, keeps those that parse and have a non-blank resource, and loads them
	 * into Sentinel's DegradeRuleManager, replacing the degrade rules loaded before.
	 */
	@Override
	public synchronized void reload() {
		List<DegradeRule> degradeRules = new ArrayList<>();
		List<UcgDegradeInConfig.Rule> rules = new ArrayList<>();
		Map<String, UcgResponse> newResponseMap = new HashMap<>(16);

		for (String ruleStr : ucgConfig.getRules()) {
			UcgDegradeInConfig.Rule rule = this.jsonParse(ruleStr, UcgDegradeInConfig.Rule.class);
			if (rule != null && rule.getResource() != null && !rule.getResource().trim().equals("")) {
				degradeRules.add(rule);
				rules.add(rule);
				// If a resource appears twice, the later rule's response replaces the earlier one
				// in the map, while both rules stay in the lists.
				newResponseMap.put(rule.getResource(), rule.getResponse());
			}
		}
		DegradeRuleManager.loadRules(degradeRules);

		// The fields are reassigned only once the new collections are complete, so getRules and
		// getResponse never see a half-filled one.
		this.rules = rules;
		responseMap = newResponseMap;
	}

	public List<UcgDegradeInConfig.Rule> getRules() {
		return rules;
	}

	public UcgResponse getResponse(String key) {
		return responseMap.get(key);
	}

}
