package com.zenmebex.dcent.wallet.persistence;

/**
 * Immutable pair of a metadata key and its category.
 */
class MetadataKeyCategory {
	final String category;
	public final String key;
	
	MetadataKeyCategory(String key, String category) {
		this.key = key;
		this.category = category;
	}	
}
