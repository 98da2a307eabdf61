package com.talrifen.xpush.service.notification.util;

import java.io.File;

/**
 * 파일 경로 관련 사용자 정의 method
 *
 */
public final class PathUtil {
    
    private PathUtil() { }
    
    /**
     * <pre>
     *  attachXpushHome : 입력경로가 절대경로가 아니면, xpush.home 을 붙인 경로로 바꾸어 반환한다.
     * </pre>
     * @param path
     * @return
     */
    public final static String attachXpushHome(String path) {
        String absPath = null;
        if(! (path.startsWith("/") || path.startsWith(":\\", 1) )  ){
            String prePath = System.getProperty("xpush.home");
            if( prePath == null) {
                prePath = System.getProperty("user.dir");
                if( prePath == null ) prePath = ".";
            }
            absPath = prePath + File.separator + path;
        }else {
            absPath = path;
        }
        return absPath;
    }
}
