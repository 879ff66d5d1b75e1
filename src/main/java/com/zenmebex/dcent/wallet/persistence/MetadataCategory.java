package com.zenmebex.dcent.wallet.persistence;

/**
 * Holds a category name and pairs it with keys as MetadataKeyCategory values.
 */
class MetadataCategory {
	final String category;
	
	MetadataCategory(String category) {
		this.category = category;
	}
	
	public MetadataKeyCategory of(String key) {
		return new MetadataKeyCategory(key, category);
	}
}
