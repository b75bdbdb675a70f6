package com.esri.ads2.factory;

import com.esri.ads2.PropertySet;

import org.json.JSONObject;

/**
 * Specifies admin properties for connecting to a data store. Contains {@code "factory"} property
 * which specifies dialect factory. It is subclass of {@link PropertySet}.
 */
public class AdminPropertySet extends PropertySet {
        public AdminPropertySet() {}

        public AdminPropertySet(JSONObject jsonObject) {
                super(jsonObject);

        }

        public String getFactory() { return (String) get("factory"); }

        public void setFactory(String factory) { set("factory", factory); }

        public String getDriverClassName() { return (String) get("driverClassName"); }

        public void setDriverClassName(String driverClassName) {
                set("driverClassName", driverClassName);
        }

        public String getUrl() { return (String) get("url"); }

        public void setUrl(String url) { set("url", url); }
}
