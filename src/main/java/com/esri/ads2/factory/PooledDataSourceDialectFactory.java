/*
 * Builds SQL dialects on top of cached Tomcat JDBC connection pools. createDialect merges the
 * datastore type's admin properties with the service's user properties, and a user value of the
 * same name always wins. It looks up a pool under PooledDataSourceHolder's service key. On a miss
 * it copies the known pool settings into PoolProperties, builds the URL from a template plus
 * server and port, forwards the leftover properties to the driver and caches the new pool. It then
 * loads the dialect class by name, passes the pool to its constructor and initializes it with both
 * property maps.
 */
package com.esri.ads2.factory;

import com.esri.ads.dialect.IADSService;
import com.esri.ads.dialect.IDialect;
import com.esri.ads.dialect.IDialectFactory;
import com.esri.ads.dialect.IRelationalDatastoreType;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Dialect factory creating a dialect based on a pooled data source. Pools are cached in
 * {@link PooledDataSourceHolder}.
 *
 * <p>The dialect class is loaded by name at runtime, so it must be public and have a public
 * constructor taking a {@link DataSource}.
 */
public class PooledDataSourceDialectFactory implements IDialectFactory {
        /**
         * Names that populatePoolProperties maps onto dedicated PoolProperties setters, each with
         * its own block there. A new setter block whose name is not added here would also be sent
         * to the driver by setDBProperties.
         */
        private static final String[] poolPropertyNames = new String[] {
                "abandonWhenPercentageFull",
                "accessToUnderlyingConnectionAllowed",
                "alternateUsernameAllowed",
                "commitOnReturn",
                "connectionProperties",
                "dataSourceJNDI",
                "defaultAutoCommit",
                "defaultCatalog",
                "defaultReadOnly",
                "defaultTransactionIsolation",
                "driverClassName",
                "fairQueue",
                "ignoreExceptionOnPreLoad",
                "initialSize",
                "initSQL",
                "jdbcInterceptors",
                "jmxEnabled",
                "logAbandoned",
                "logValidationErrors",
                "maxActive",
                "maxAge",
                "maxIdle",
                "maxWait",
                "minEvictableIdleTimeMillis",
                "minIdle",
                "name",
                "numTestsPerEvictionRun",
                "password",
                "propagateInterruptState",
                "removeAbandoned",
                "removeAbandonedTimeout",
                "rollbackOnReturn",
                "suspectTimeout",
                "testOnBorrow",
                "testOnConnect",
                "testOnReturn",
                "testWhileIdle",
                "timeBetweenEvictionRunsMillis",
                "url",
                "useDisposableConnectionFacade",
                "useEquals",
                "useLock",
                "username",
                "validationInterval",
                "validationQuery",
                "validationQueryTimeout",
                "validatorClassName"
        };

        /**
         * Lookup form of poolPropertyNames, used by setDBProperties so that a pool setting is not
         * also forwarded as a driver property.
         */
        private static final Set<String> VALID_POOL_PROPERTY_NAMES = new HashSet<String>(Arrays.asList(poolPropertyNames));

        /**
         * Names that setDBProperties never forwards to the driver. serverName, portNumber and
         * urlSeparator feed URL building or the datastore description. excludeSchemas is present
         * because DialectInfo.fromJSONObject copies it into the pool properties.
         */
        private static final String[] invalidDbProperties = new String[] {
                "urlSeparator",
                "serverName",
                "portNumber",
                "excludeSchemas",
                "factory"
        };

        private static final Set<String> INVALID_DB_PROPERTY_NAME = new HashSet<String>(Arrays.asList(invalidDbProperties));

        /**
         * populatePoolProperties reads this field's name for the SAP HANA validation query case,
         * so it must be set before that call. DialectRegistry.getDialect creates a new factory on
         * each call, so the value belongs to a single createDialect call.
         */
        private IRelationalDatastoreType relationalDatastoreType = null;

        @Override
        public AbstractSQLDialect createDialect(IADSService iadsService)
                throws Exception {
                relationalDatastoreType = iadsService.getRelationalDatastoreType();

                // The cast needs the admin properties to be an AdminPropertySet, which
                // DialectInfo.fromJSONObject creates. Any other object fails here with
                // ClassCastException.
                Map<String, Object> adminProps = ((AdminPropertySet) relationalDatastoreType
                        .getAdminProperties()).asMap();

                Map<String, Object> userProps = iadsService.getUserProperties();

                PooledDataSourceHolder dataSourceHolder = PooledDataSourceHolder.INSTANCE;
                // The key is the type id followed by the user property values in name order. For
                // user properties username u and serverName h, the key is id+h+u. Admin properties
                // do not take part in the key.
                String serviceKey = PooledDataSourceHolder.getServiceKey(iadsService);
                DataSource dataSource = null;
                // A cached pool is reused as it is. Only the miss branch builds PoolProperties, so
                // changed admin settings for the same key do not rebuild the pool.
                if (dataSourceHolder.dataSourceCache.containsKey(serviceKey)) {
                        dataSource = dataSourceHolder.dataSourceCache.get(serviceKey);
                } else {
                        PoolProperties poolProperties = populatePoolProperties(adminProps,
                                userProps);
                        // The pool is cached before the dialect class is loaded. A dialect that
                        // fails to load still leaves the pool cached for the next call with that
                        // key.
                        dataSource = new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
                        dataSourceHolder.dataSourceCache.put(serviceKey, dataSource);
                }

                // Reflective failures propagate as checked exceptions, and
                // DialectRegistry.getDialect wraps any of them in an ADSInternalException.
                AbstractSQLDialect dialect = create(relationalDatastoreType
                        .getDialectClassName(), dataSource);

                // initialize runs on every call, whether the pool was cached or new, so each
                // dialect gets the current admin and user maps.
                dialect.initialize(adminProps, userProps);
                return dialect;
        }

        /**
         * Loads and initializes the class through the class loader of IDialect, then calls its
         * public constructor taking a DataSource. A missing class, a missing or inaccessible
         * constructor, or a constructor that throws surfaces as the matching reflective exception.
         * A class that is not an AbstractSQLDialect fails the cast.
         */
        private AbstractSQLDialect create(String dialectClassName, DataSource dataSource)
                throws NoSuchMethodException, ClassNotFoundException,
                IllegalAccessException, InvocationTargetException, InstantiationException {

                Class aClass = Class.forName(dialectClassName, true,
                        IDialect.class.getClassLoader());
                AbstractSQLDialect dialect = (AbstractSQLDialect) aClass
                        .getConstructor(DataSource.class).newInstance(dataSource);
                return dialect;
        }

        /**
         * For each known pool property present in either map, the user value wins and is set on a
         * fresh PoolProperties, while absent ones keep the PoolProperties defaults. Integers are
         * parsed from the value's text, so non-numeric text throws NumberFormatException. Booleans
         * are true only for the text true in any letter case, so yes or 1 become false.
         */
        private PoolProperties populatePoolProperties(Map<String, Object> adminProps,
                                                      Map<String, Object> userProps) {
                PoolProperties poolProperties = new PoolProperties();
                if (has("abandonWhenPercentageFull", adminProps, userProps)) {
                        poolProperties.setAbandonWhenPercentageFull(
                                getInt("abandonWhenPercentageFull", adminProps, userProps));
                }
                if (has("accessToUnderlyingConnectionAllowed", adminProps, userProps)) {
                        poolProperties.setAccessToUnderlyingConnectionAllowed(getBoolean(
                                "accessToUnderlyingConnectionAllowed", adminProps, userProps));
                }
                if (has("alternateUsernameAllowed", adminProps, userProps)) {
                        poolProperties.setAlternateUsernameAllowed(getBoolean(
                                "alternateUsernameAllowed", adminProps, userProps));
                }
                if (has("commitOnReturn", adminProps, userProps)) {
                        poolProperties.setCommitOnReturn(
                                getBoolean("commitOnReturn", adminProps, userProps));
                }
                if (has("connectionProperties", adminProps, userProps)) {
                        poolProperties.setConnectionProperties(
                                getString("connectionProperties", adminProps, userProps));
                }
                if (has("dataSourceJNDI", adminProps, userProps)) {
                        poolProperties
                                .setDataSourceJNDI(getString("dataSourceJNDI", adminProps, userProps));
                }
                if (has("defaultAutoCommit", adminProps, userProps)) {
                        poolProperties.setDefaultAutoCommit(
                                getBoolean("defaultAutoCommit", adminProps, userProps));
                }
                if (has("defaultCatalog", adminProps, userProps)) {
                        poolProperties
                                .setDefaultCatalog(getString("defaultCatalog", adminProps, userProps));
                }
                if (has("defaultReadOnly", adminProps, userProps)) {
                        poolProperties.setDefaultReadOnly(
                                getBoolean("defaultReadOnly", adminProps, userProps));
                }
                if (has("defaultTransactionIsolation", adminProps, userProps)) {
                        poolProperties.setDefaultTransactionIsolation(
                                getInt("defaultTransactionIsolation", adminProps, userProps));
                }

                if (has("driverClassName", adminProps, userProps)) {
                        poolProperties.setDriverClassName(
                                getString("driverClassName", adminProps, userProps));
                }

                if (has("fairQueue", adminProps, userProps)) {
                        poolProperties.setFairQueue(getBoolean("fairQueue", adminProps, userProps));
                }

                if (has("ignoreExceptionOnPreLoad", adminProps, userProps)) {
                        poolProperties.setIgnoreExceptionOnPreLoad(
                                getBoolean("ignoreExceptionOnPreLoad", adminProps, userProps));
                }

                // initialSize, like the other integer settings, goes through getInt, so a JSON
                // number such as 10 and the string "10" give the same result.
                if (has("initialSize", adminProps, userProps)) {
                        poolProperties.setInitialSize(getInt("initialSize", adminProps, userProps));
                }

                if (has("initSQL", adminProps, userProps)) {
                        poolProperties.setInitSQL(getString("initSQL", adminProps, userProps));
                }

                if (has("jdbcInterceptors", adminProps, userProps)) {
                        poolProperties.setJdbcInterceptors(
                                getString("jdbcInterceptors", adminProps, userProps));
                }

                if (has("jmxEnabled", adminProps, userProps)) {
                        poolProperties.setJmxEnabled(getBoolean("jmxEnabled", adminProps, userProps));
                }

                if (has("logAbandoned", adminProps, userProps)) {
                        poolProperties
                                .setLogAbandoned(getBoolean("logAbandoned", adminProps, userProps));
                }

                if (has("logValidationErrors", adminProps, userProps)) {
                        poolProperties.setLogValidationErrors(
                                getBoolean("logValidationErrors", adminProps, userProps));
                }

                if (has("maxActive", adminProps, userProps)) {
                        poolProperties.setMaxActive(getInt("maxActive", adminProps, userProps));
                }

                if (has("maxAge", adminProps, userProps)) {
                        poolProperties.setMaxAge(getInt("maxAge", adminProps, userProps));
                }

                if (has("maxIdle", adminProps, userProps)) {
                        poolProperties.setMaxIdle(getInt("maxIdle", adminProps, userProps));
                }

                if (has("maxWait", adminProps, userProps)) {
                        poolProperties.setMaxWait(getInt("maxWait", adminProps, userProps));
                }

                if (has("minEvictableIdleTimeMillis", adminProps, userProps)) {
                        poolProperties.setMinEvictableIdleTimeMillis(
                                getInt("minEvictableIdleTimeMillis", adminProps, userProps));
                }

                if (has("minIdle", adminProps, userProps)) {
                        poolProperties.setMinIdle(getInt("minIdle", adminProps, userProps));
                }


                if (has("name", adminProps, userProps)) {
                        poolProperties.setName(getString("name", adminProps, userProps));
                }

                if (has("numTestsPerEvictionRun", adminProps, userProps)) {
                        poolProperties.setNumTestsPerEvictionRun(
                                getInt("numTestsPerEvictionRun", adminProps, userProps));
                }

                if (has("password", adminProps, userProps)) {
                        poolProperties.setPassword(getString("password", adminProps, userProps));
                }

                if (has("propagateInterruptState", adminProps, userProps)) {
                        poolProperties.setPropagateInterruptState(
                                getBoolean("propagateInterruptState", adminProps, userProps));
                }

                if (has("removeAbandoned", adminProps, userProps)) {
                        poolProperties.setRemoveAbandoned(
                                getBoolean("removeAbandoned", adminProps, userProps));
                }

                if (has("removeAbandonedTimeout", adminProps, userProps)) {
                        poolProperties.setRemoveAbandonedTimeout(
                                getInt("removeAbandonedTimeout", adminProps, userProps));
                }

                if (has("rollbackOnReturn", adminProps, userProps)) {
                        poolProperties.setRollbackOnReturn(
                                getBoolean("rollbackOnReturn", adminProps, userProps));
                }

                if (has("suspectTimeout", adminProps, userProps)) {
                        poolProperties
                                .setSuspectTimeout(getInt("suspectTimeout", adminProps, userProps));
                }

                if (has("testOnBorrow", adminProps, userProps)) {
                        poolProperties
                                .setTestOnBorrow(getBoolean("testOnBorrow", adminProps, userProps));
                }

                if (has("testOnConnect", adminProps, userProps)) {
                        poolProperties
                                .setTestOnConnect(getBoolean("testOnConnect", adminProps, userProps));
                }

                if (has("testOnReturn", adminProps, userProps)) {
                        poolProperties
                                .setTestOnReturn(getBoolean("testOnReturn", adminProps, userProps));
                }

                if (has("testWhileIdle", adminProps, userProps)) {
                        poolProperties.setTestWhileIdle(
                                getBoolean("testWhileIdle", adminProps, userProps));
                }

                if (has("timeBetweenEvictionRunsMillis", adminProps, userProps)) {
                        poolProperties.setTimeBetweenEvictionRunsMillis(
                                getInt("timeBetweenEvictionRunsMillis", adminProps, userProps));
                }

                // The url property is only a prefix template. makeConnectionString appends the
                // server and port, or an Oracle connect descriptor.
                if (has("url", adminProps, userProps)) {
                        String urlTemplate = getString("url", adminProps, userProps);
                        String url = makeConnectionString(urlTemplate, adminProps, userProps);
                        poolProperties.setUrl(url);
                }

                if (has("useDisposableConnectionFacade", adminProps, userProps)) {
                        poolProperties.setUseDisposableConnectionFacade(
                                getBoolean("useDisposableConnectionFacade", adminProps, userProps));
                }

                if (has("useEquals", adminProps, userProps)) {
                        poolProperties.setUseEquals(getBoolean("useEquals", adminProps, userProps));
                }

                if (has("useLock", adminProps, userProps)) {
                        poolProperties.setUseLock(getBoolean("useLock", adminProps, userProps));
                }

                if (has("username", adminProps, userProps)) {
                        poolProperties.setUsername(getString("username", adminProps, userProps));
                }

                if (has("validationInterval", adminProps, userProps)) {
                        poolProperties.setValidationInterval(
                                getInt("validationInterval", adminProps, userProps));
                }

                if (has("validationQuery", adminProps, userProps)) {
                        // The replacement applies only to the SAP HANA type and only when the
                        // query is exactly SELECT 1. Any other query, or any other type, keeps the
                        // value unchanged.
                        if (relationalDatastoreType.getName().equals("SAP HANA") &&
                                "SELECT 1".equals(getString("validationQuery", adminProps, userProps))) {
                                poolProperties.setValidationQuery("SELECT 1 FROM DUMMY");
                        } else {
                                poolProperties.setValidationQuery(
                                        getString("validationQuery", adminProps, userProps));
                        }
                }

                if (has("validationQueryTimeout", adminProps, userProps)) {
                        poolProperties.setValidationQueryTimeout(
                                getInt("validationQueryTimeout", adminProps, userProps));
                }

                if (has("validatorClassName", adminProps, userProps)) {
                        poolProperties.setValidatorClassName(
                                getString("validatorClassName", adminProps, userProps));
                }

                // Runs after all dedicated setters and adds only the names they do not handle.
                setDBProperties(adminProps, userProps, poolProperties);

                return poolProperties;
        }

        /**
         * Forwards each property name found in either map to the driver as a string connection
         * property, with the user value winning. Dedicated pool names and the excluded names are
         * skipped, while names in neither set, such as url.vendor or instanceName, are forwarded.
         * For example, admin maxActive 10 and ssl true with user ssl false gives dbProperties
         * ssl=false, and maxActive is skipped.
         */
        protected void setDBProperties(Map<String, Object> adminProps, Map<String, Object> userProps,
                                                                PoolProperties poolProperties) {
                // Collecting the names in a set writes a name present in both maps only once.
                Set<String> allPropertyNames = new HashSet<String>();
                allPropertyNames.addAll(adminProps.keySet());
                allPropertyNames.addAll(userProps.keySet());

                Properties dbProperties = poolProperties.getDbProperties();

                for (String propName : allPropertyNames) {
                        if (VALID_POOL_PROPERTY_NAMES.contains(propName)) {
                                continue;
                        }

                        if (INVALID_DB_PROPERTY_NAME.contains(propName)){
                                continue;
                        }

                        dbProperties.setProperty(propName, getString(propName, adminProps, userProps));
                }

                poolProperties.setDbProperties(dbProperties);
        }

        /**
         * True when either map contains the key, even if the key maps to null.
         */
        protected boolean has(String key, Map<String, Object> adminProperties,
                              Map<String, Object> userProperties) {
                return adminProperties.containsKey(key) || userProperties.containsKey(key);
        }

        /**
         * Parses the merged value's text. Integer.valueOf throws NumberFormatException for
         * non-numeric text, including the text null produced for a null value.
         */
        protected Integer getInt(String key, Map<String, Object> adminProperties,
                                 Map<String, Object> userProperties) {
                return Integer.valueOf((getString(key, adminProperties, userProperties)));
        }

        /**
         * Boolean.valueOf never throws. TRUE or True give true, and every other text gives false.
         */
        private Boolean getBoolean(String key,
                                   Map<String, Object> adminProperties,
                                   Map<String, Object> userProperties) {
                return Boolean.valueOf(getString(key,adminProperties,userProperties));
        }

        /**
         * String.valueOf turns the merged value into text, so an absent key gives the text null
         * rather than a null reference. For this reason callers check has first.
         */
        protected String getString(String key, Map<String, Object> adminProperties,
                                   Map<String, Object> userProperties) {
                return String.valueOf(get(key, adminProperties, userProperties));
        }

        protected String makeConnectionString(String urlTemplate,
                                              Map<String, Object> adminProperties,
                                              Map<String, Object> userProperties) {
                String url = urlTemplate;
                // An absent url.vendor reads as the text null, which does not equal oracle, so the
                // generic branch is taken.
                String urlVendor = getString("url.vendor", adminProperties, userProperties);

                if (urlVendor.equals("oracle")) {
                        int port;
                        if (!has("portNumber", adminProperties, userProperties)) {
                                port = 1521;
                        } else {
                                port = getInt("portNumber", adminProperties, userProperties);
                        }
                        String ora_url = String.format("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=%s)(PORT=%d)))(CONNECT_DATA=(SERVICE_NAME=%s)))",
                                getString("serverName", adminProperties, userProperties),
                                port,
                                getString("instanceName", adminProperties, userProperties));

                        url += ora_url;
                } else {
                        url += getString("serverName", adminProperties, userProperties);
                        if (has("portNumber", adminProperties, userProperties)) {
                                url += ":";
                                // The port goes through Integer parsing first, so a value written
                                // as 05432 is appended as 5432.
                                url += getInt("portNumber", adminProperties, userProperties);
                        }
                }

                return url;
        }

        /*
         * Gets the value from user properties if present, otherwise default to admin property.
         */
        private Object get(String key,
                           Map<String, Object> adminProperties,
                           Map<String, Object> userProperties) {
                // containsKey is used rather than a null check, so a user key mapped to null hides
                // the admin value and yields null.
                if (userProperties.containsKey(key)) {
                        return userProperties.get(key);
                }

                return adminProperties.get(key);
        }
}
