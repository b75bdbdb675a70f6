/*
 * Base for layer entities that holds a name, an optional filter condition and a list of
 * relationships. It also creates the store behind the inherited property methods. Jackson reads
 * subclasses through EntityDeserializer.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads2.deserialize.EntityDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * An ADS 2 Entity (Database Layer).
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = EntityDeserializer.class)
public abstract class Entity extends AbstractPropertyContainer implements IEntity {

   private final List<IEntityRelationship> entityRelationships;
   private ICondition filter;
   private final String name;

   public Entity(String name, ICondition filter) {
      this.name = name;
      this.filter = filter;
      this.entityRelationships = new ArrayList<>();

      // Gives every entity a property store before the subclass constructor body runs;
      // CatalogEntity may replace it afterwards.
      if (propertySet == null) {
         this.propertySet = new PropertySet();
      }
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public List<IEntityRelationship> getEntityRelationships() {
      // Returns the live list, so changes made by callers appear in this entity.
      return entityRelationships;
   }

   /**
    * Replaces rather than appends, because earlier relationships are cleared first.
    */
   public void addEntityRelationships(List<IEntityRelationship> entityRelationships) {
      this.entityRelationships.clear();
      this.entityRelationships.addAll(entityRelationships);
   }

   @Override
   public ICondition getFilter() {
      return this.filter;
   }

   public void setFilter(ICondition expression) {
      filter = expression;
   }
}
