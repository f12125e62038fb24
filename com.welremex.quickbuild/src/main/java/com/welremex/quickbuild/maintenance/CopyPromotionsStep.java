/*
 * Copies named promotions from one configuration to another, replacing any destination promotion
 * with the same name. run looks up both configurations by path and throws if either is missing. It
 * then works through the comma-separated names, logging a warning for each name the source lacks.
 * The destination is saved once, after all names are handled.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.StringUtils;

import java.util.Iterator;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(
		name="Copy Promotions", 
		category="Maintenance", 
		description="This step copies specified promotions from one configuration to another. "
				+ "<b>It always runs on server node</b>, hence the node matcher can not be specified.")
public class CopyPromotionsStep extends Step {

	private static final long serialVersionUID = 1L;

	private String srcConfigurationPath;
	
	private String promotionNames;
	
	private String destConfigurationPath;
	
	@Editable(order=100, name="Source Configuration", description="Specify source configuration to copy promotions from.")
	@Scriptable
	@NotEmpty
	public String getSrcConfigurationPath() {
		return srcConfigurationPath;
	}

	public void setSrcConfigurationPath(String srcConfigurationPath) {
		this.srcConfigurationPath = srcConfigurationPath;
	}

	@Editable(order=200, name="Promotions To Copy", description="Specify promotion names to copy. "
			+ "Multiple promotion names have to be separated by comma, "
			+ "for instance: <i>promotion1, promotion2</i>")
	@Scriptable
	@NotEmpty
	public String getPromotionNames() {
		return promotionNames;
	}

	public void setPromotionNames(String promotionNames) {
		this.promotionNames = promotionNames;
	}

	@Scriptable
	@Editable(order=400, name="Destination Configuration", description="Specify destination configuration to copy "
			+ "promotions to. Existing promotions with same names will be overwritten.")
	@NotEmpty
	public String getDestConfigurationPath() {
		return destConfigurationPath;
	}

	public void setDestConfigurationPath(String destConfigurationPath) {
		this.destConfigurationPath = destConfigurationPath;
	}

	@Override
	public NodeMatcher getNodeMatcher() {
		// Always the server matcher, so the step cannot be assigned to another node.
		return new ServerNodeMatcher();
	}

	@Override
	public void run() {
		Configuration srcConf = ConfigurationManager.instance.get(getSrcConfigurationPath());
		if (srcConf == null)
			throw new QuickbuildException("Unable to find source configuration: " + getSrcConfigurationPath());
		
		Configuration destConf = ConfigurationManager.instance.get(getDestConfigurationPath());
		if (destConf == null)
			throw new QuickbuildException("Unable to find destination configuration: " + getDestConfigurationPath());
		
		// Names are split on commas and trimmed, so "promotion1, promotion2" yields promotion1 and
		// promotion2. A repeated name just repeats the replacement.
		for (String promotionName: StringUtils.splitAndTrim(getPromotionNames())) {
			Promotion promotion = srcConf.findPromotion(promotionName);
			if (promotion != null) {
				// Only the first destination promotion with a matching name is removed before the
				// source's promotion is added, so an existing entry is replaced rather than
				// duplicated.
				Iterator<Promotion> it = destConf.getPromotions().iterator();
				while (it.hasNext()) {
					if (it.next().getName().equals(promotionName)) {
						it.remove();
						break;
					}
				}
				destConf.getPromotions().add(promotion);
			} else {
				// A missing promotion does not stop the step: the remaining names are still copied
				// and the destination is still saved.
				getBuild().getLogger().warn("Unable to find promotion '{}' in configuration '{}'.", promotionName, srcConf.getPathName());
			}
		}
		// A single save after the loop stores all replacements together. Nothing is written if
		// either configuration lookup failed above.
		ConfigurationManager.instance.save(destConf);
	}
	
}
