package kd.bos.ext.tmc.utils.commitToBe.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum's display text with its resource id and resource project, and loads the localized
 * text when asked.
 */
public class MultiLangEnumBridge {

	private String description;

	private String resourceID;

	private String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceID, systemType);
	}
}
