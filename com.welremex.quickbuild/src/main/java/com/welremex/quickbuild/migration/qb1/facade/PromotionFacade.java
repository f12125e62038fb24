/*
 * Pairs a PromoteSourceFacade with a PromoteSettingFacade in a serializable bean; both start null
 * and are not created lazily, so callers must set them or check for null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class PromotionFacade implements Serializable {

	
	private PromoteSourceFacade source;	
	public PromoteSourceFacade getSource(){ 
		return this.source; 
	} 
	public void setSource(PromoteSourceFacade source){ 
		this.source = source; 
	}
	
	
	private PromoteSettingFacade setting;	
	public PromoteSettingFacade getSetting(){ 
		return this.setting; 
	} 
	public void setSetting(PromoteSettingFacade setting){ 
		this.setting = setting; 
	}
}
