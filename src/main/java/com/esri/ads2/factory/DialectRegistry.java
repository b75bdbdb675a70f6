package com.esri.ads2.factory;

import com.esri.ads.dialect.IADSService;
import com.esri.ads.dialect.IDialect;
import com.esri.ads.dialect.IDialectFactory;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IRelationalDatastoreType;
import com.esri.ads2.arcgis.ICachedADSService;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton registry for dialect infos. In {@link IADSService} dialect is specified through id.
 * Registry contains map of dialect infos and their ids and gives dialect information based on id.
 */
public class DialectRegistry {
        private Map<String, DialectInfo> dialectInfos;
        private Map<String, DialectInfo> preleaseDialects;

        private static DialectRegistry instance;

        private Logger msSqlLogger;
        private Logger teraDataLoggger;
        private Logger hcLogger;

        private DialectRegistry() {
                dialectInfos = Collections.synchronizedMap(new HashMap<>());
                preleaseDialects = Collections.synchronizedMap(new HashMap<>());
                setLoggingLevels();
        }

        public static synchronized DialectRegistry getInstance() {
                if (instance == null) {
                        instance = new DialectRegistry();
                }
                return instance;
        }

        private void setLoggingLevels()
        {
                msSqlLogger = Logger.getLogger("com.microsoft.sqlserver");
                msSqlLogger.setLevel(Level.OFF);

                teraDataLoggger = Logger.getLogger("com.teradata");
                teraDataLoggger.setLevel(Level.OFF);

                hcLogger = Logger.getLogger("com.sap.db");
                hcLogger.setLevel(Level.OFF);
        }

        /**
         * Get relational type.
         * @param id identifier of IRelationalDatastoreType
         * @return IRelationalDatastoreType  with given identifier.
         */
        public IRelationalDatastoreType getRelationalDatasoreType(String id)
        {
                DialectInfo dialectInfo = dialectInfos.get(id);

                if ( dialectInfo == null)
                {
                        dialectInfo = preleaseDialects.get(id);
                }

                return dialectInfo;
        }

        /**
         * Get ADS dialect that is specified through relational datastore type of the service.
         * @param iadsService specifies which dialect to use and how to connect to it.
         * @return dialect specified by IADSService.
         */
        public IDialect getDialect(IADSService iadsService) {
                IDialect dialect = null;
                IRelationalDatastoreType rt = iadsService.getRelationalDatastoreType();
                if ( rt != null)
                {
                        String name = rt.getDialectFactoryClassName();
                        if ( name != null) {
                                try {
                                        Class aClass = Class
                                                .forName(name, true,
                                                        IDialectFactory.class.getClassLoader());

                                        IDialectFactory dialectFactory = (IDialectFactory)aClass.getConstructor().newInstance();
                                        dialect = dialectFactory.createDialect(iadsService);

                                } catch (Exception e) {
                                        throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
                                                e);
                                }
                        }
                }
                else
                {
                        throw new ADSInternalException(MessageCodes.GENERAL_ERROR,"Could not load dialect info.");
                }

                return dialect;
        }

        /**
         * Adds the dialect info to the registry. Prerelease dialects are additionally
         * registered by their name.
         * @param dialectInfo argument to add.
         */
        public void initialize(DialectInfo dialectInfo) {
                dialectInfos.put(dialectInfo.getId(), dialectInfo);

                if ( "Microsoft SQL Server".equals(dialectInfo.getName()) ||
                        "SAP HANA".equals(dialectInfo.getName()) ||
                        "Teradata".equals(dialectInfo.getName()))
                {
                        preleaseDialects.put(dialectInfo.getName(), dialectInfo);
                }
        }

        /**
         * Checks if the registry contains the id given in the json.
         * @param relationalTypeJson json containing information describing dialect and database.
         * @return true if map contains the id of relationalTypeJson.
         */
        public boolean isInitialized(JSONObject relationalTypeJson) {
                return dialectInfos.containsKey(relationalTypeJson.getString("id"));
        }

        /**
         * Extract dialect info from json object and add it to the registry.
         * @param relationalTypeJson json containing information describing dialect and database.
         */
        public void initialize(JSONObject relationalTypeJson) {

                DialectInfo dialectInfo = DialectInfo.fromJSONObject(relationalTypeJson);
                initialize(dialectInfo);
        }

        /**
         * Returns the catalog support for the service. If returnCacheIfExists is set and the service is an
         * ICachedADSService, its catalog cache is returned, otherwise the dialect.
         *
         * @param config the service configuration
         * @param returnCacheIfExists if true and the configuration supports it, then return the ICachedADSService's catalog cache
         * @return the catalog support
         */
        public IRelationalCatalogSupport getIRelationalCatalogSupport(IADSService config, boolean returnCacheIfExists)
        {
                IRelationalCatalogSupport catalogSupport;
                if ( returnCacheIfExists && config instanceof ICachedADSService)
                {
                        catalogSupport = ((ICachedADSService) config).getCatalogCache();
                }
                else
                {
                        catalogSupport = getDialect(config);
                }
                return catalogSupport;
        }

        /**
         * Returns the catalog support for the service, using the catalog cache of an ICachedADSService if available.
         *
         * @param config the service configuration
         * @return the catalog support
         */
        public IRelationalCatalogSupport getIRelationalCatalogSupport(IADSService config)
        {
                return getIRelationalCatalogSupport(config, true);
        }

        /**
         * Returns the IFeatureLayerSupport for the service, which is its dialect.
         *
         * @param config the service configuration
         * @return the IFeatureLayerSupport
         */
        public IFeatureLayerSupport getIFeatureLayerSupport(IADSService config)
        {
                return getDialect(config);
        }

        /**
         * Registers the relational datastore type described by the json if it is not registered yet.
         * @param iRelationalType json describing relational datastore type
         */
        public static void ensureDialectsRegistered(JSONObject iRelationalType) {

                DialectRegistry dialectRegistry = getInstance();
                boolean initialized = dialectRegistry.isInitialized(iRelationalType);
                if (!initialized) {
                        dialectRegistry.initialize(iRelationalType);
                }
        }
}
