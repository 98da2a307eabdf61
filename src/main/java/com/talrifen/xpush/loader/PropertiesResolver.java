package com.talrifen.xpush.loader;

import com.talrifen.xpush.loader.type.XPushPropertiesPath;
import com.talrifen.xpush.loader.type.XPushPropertiesType;

import java.io.IOException;
import java.util.Properties;

/**
 * 사용자에 Properties 설정을 확인하여 결정하는 properties resolver class <br/>
 */
public class PropertiesResolver {

    /**
     * properties loader 객체를 기반으로 사용자 설정 properties를 결정하는 정적함수
     * @param loader properties loader
     * @return 사용자 properties
     * @throws IOException IO예외
     */
    public static Properties determineProperties(PropertiesLoader loader) throws IOException {

        // Root values go into the loader's own Properties, so rootProp below is that same object
        // and every merge shows in the loader.
        loader.loadProp(XPushPropertiesPath.ROOT_PATH);

        Properties rootProp = loader.getProperties();

        rootProp.putAll(loader.getProperties());

        // The root file must define the ACTIVE key, or getProperty returns null and this
        // comparison throws. The profile file is merged last, so its values override the root's.
        if(rootProp.getProperty(XPushPropertiesType.ACTIVE).equals(XPushPropertiesType.LOCAL)) {
            Properties prop = PropertiesLoader.loadPropForStatic(XPushPropertiesPath.LOCAL_PATH);
            rootProp.putAll(prop);
        }

        if(rootProp.getProperty(XPushPropertiesType.ACTIVE).equals(XPushPropertiesType.PRODUCTION)) {
            Properties prop = PropertiesLoader.loadPropForStatic(XPushPropertiesPath.PRODUCTION_PATH);
            rootProp.putAll(prop);
        }

        return rootProp;
    }


}
