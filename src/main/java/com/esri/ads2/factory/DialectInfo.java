/*
 * Describes one relational datastore type and builds it from JSON. The type is described by its
 * display name, its id, the class names used to load its dialect factory and dialect, its JDBC
 * pool properties and its user-defined parameters. fromJSONArrayString parses a JSON array and
 * maps each element through fromJSONObject, keeping array order. fromJSONObject reads the required
 * string fields, takes the pool properties from the admin object, copies that object's
 * excludeSchemas array into them and wraps each user-defined property as a UserParameter.
 */
package com.esri.ads2.factory;

import com.esri.ads.dialect.IRelationalDatastoreType;
import com.esri.ads.dialect.IUserDefinedParameter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains a dialect information describing the database, user parameters and connection.
 * <p/>
 * Implements interface {@link IRelationalDatastoreType} and offers method to extract dialect
 * information from json string.
 */
public class DialectInfo implements IRelationalDatastoreType {
        private String name;
        private String id;
        private AdminPropertySet adminProperties;
        private List<IUserDefinedParameter> userParameters;
        /**
         * DialectRegistry.getDialect loads this class by name and calls its public no-argument
         * constructor to get the factory.
         */
        private String               dialectFactoryClassName;
        /**
         * PooledDataSourceDialectFactory loads this class by name and calls its public constructor
         * taking a DataSource.
         */
        private String dialectClassName;

        @Override public String getDialectClassName()
        {
                return dialectClassName;
        }

        public void setDialectClassName(String dialectClassName)
        {
                this.dialectClassName = dialectClassName;
        }

        @Override
        public String getName() {
                return name;
        }

        public void setName(String name) {
                this.name = name;
        }

        @Override
        public String getId() {
                return id;
        }

        public void setId(String id) {
                this.id = id;
        }

        @Override
        public AdminPropertySet getAdminProperties() {
                return adminProperties;
        }

        public void setAdminProperties(AdminPropertySet adminProperties) {
                this.adminProperties = adminProperties;
        }

        @Override
        public List<IUserDefinedParameter> getUserParameters() {
                return userParameters;
        }

        public void setUserParameters(List<IUserDefinedParameter> userParameters) {
                this.userParameters = userParameters;
        }

        @Override
        public String getDialectFactoryClassName() {
                return dialectFactoryClassName;
        }

        public void setDialectFactoryClassName(String dialectFactoryClassName) {
                this.dialectFactoryClassName = dialectFactoryClassName;
        }

        /**
         * Extracts dialect information from json string.
         * @param jsonString json string to parse.
         * @return list of dialect info.
         */
        static public List<DialectInfo> fromJSONArrayString(String jsonString) {
                // org.json throws JSONException if the text is not a JSON array, and getJSONObject
                // below throws if an element is not an object.
                JSONArray array = new JSONArray(jsonString);
                List<DialectInfo> dialectInfos = new ArrayList<>();

                for (int i = 0; i < array.length(); ++i) {
                        dialectInfos.add(fromJSONObject(array.getJSONObject(i)));
                }
                return dialectInfos;
        }

        /**
         * Extracts dialect information from json object.
         * @param jsonObject json object to parse.
         * @return DialectInfo object.
         */
        static public DialectInfo fromJSONObject(JSONObject jsonObject) {
                DialectInfo dialectInfo = new DialectInfo();

                // These getString calls throw JSONException when a key is absent, so name, id,
                // dialectClass and dialectFactoryClass are all required.
                dialectInfo.setName(jsonObject.getString("name"));
                dialectInfo.setId(jsonObject.getString("id"));
                dialectInfo.setDialectClassName(jsonObject.getString("dialectClass"));
                dialectInfo.setDialectFactoryClassName(jsonObject.getString("dialectFactoryClass"));
                // optJSONObject returns null when adminProperties is absent or not an object, and
                // the code then falls back to adminDefinedProperties. That key is read with
                // getJSONObject, so JSON with neither key throws.
                JSONObject adminProperties = jsonObject.optJSONObject("adminProperties");
                if ( adminProperties == null) {
                        adminProperties = jsonObject.getJSONObject("adminDefinedProperties");
                }
                JSONObject jdbcObj = adminProperties.getJSONObject("jdbcPoolProperties");
                // excludeSchemas is required and is written into the parsed pool object, so the
                // AdminPropertySet carries it. PooledDataSourceDialectFactory later keeps it out
                // of the driver properties.
                jdbcObj.put("excludeSchemas", adminProperties.getJSONArray("excludeSchemas"));
                dialectInfo.setAdminProperties(new AdminPropertySet(jdbcObj));

                List<IUserDefinedParameter> list = new ArrayList<>();
                // userDefinedProperties is required. An empty array gives an empty list, not null.
                JSONArray userParameters = jsonObject.getJSONArray("userDefinedProperties");
                for (int i = 0; i < userParameters.length(); ++i) {
                        list.add(new UserParameter(userParameters.getJSONObject(i)));
                }
                dialectInfo.setUserParameters(list);

                return dialectInfo;
        }
}
