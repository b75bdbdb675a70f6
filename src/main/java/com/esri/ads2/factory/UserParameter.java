/*
 * Holds the name of one user-defined parameter, read from its JSON entry.
 */
package com.esri.ads2.factory;

import com.esri.ads.dialect.IUserDefinedParameter;

import org.json.JSONObject;

/**
 * One entry of a dialect's "userDefinedProperties" array.
 */
public class UserParameter implements IUserDefinedParameter {
        private final String name;

        public UserParameter(JSONObject json) {
                // JSONObject.getString throws JSONException when "name" is absent.
                name = json.getString("name");
        }

        @Override public String getName() {
                return name;
        }
}
