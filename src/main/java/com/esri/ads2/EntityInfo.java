/*
 * Describes a catalog entity by storing its catalog id and alias as entries in the inherited
 * PropertySet. The managed flag is kept outside that set.
 */
package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IEntityInfo;

public class EntityInfo extends PropertySet implements IEntityInfo {
	
	private boolean isManaged = false;

	/**
	 * This form leaves isManaged at its default of false.
	 */
	public EntityInfo(String catalogId, String alias) {
		this.set("catalogId", catalogId);
		this.set("alias", alias);
	}
	public EntityInfo(String catalogId, String alias, boolean isManaged) {
		this.set("catalogId", catalogId);
		this.set("alias", alias);
		this.isManaged = isManaged;
	}
	
	@Override
	public String getCatalogId() {
		return this.getString("catalogId");
	}

	@Override
	public String getAlias() {
		return this.getString("alias");
	}

	@Override
	public boolean isManaged() {
		return this.isManaged;
	}
}
