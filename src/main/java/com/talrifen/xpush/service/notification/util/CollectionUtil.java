package com.talrifen.xpush.service.notification.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Description :
 * </p>
 * <p>
 * - 컬렉션 관련 사용자 정의 method
 * </p>
 * <p>
 * <p>
 * <li>split : list등 을 주어진크기 대로 분할하여 List 로 반환한다.</li>
 * </p>
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * <pre>
     * split : list등 을 주어진크기 대로 분할하여 List 로 반환한다.
     * </pre>
     * 
     * @param devices
     * @param chunkSize
     * @return
     */
    public static <T> List<List<T>> split(T[] devices, int chunkSize) {

        final List<T> list = Arrays.asList(devices);
        final List<List<T>> subs = new ArrayList<List<T>>();

        int size = list.size();
        int quotient = size / chunkSize;
        int remainder = size % chunkSize;

        int loop = remainder == 0 ? quotient : quotient + 1;

        int offset = 0;
        for (int i = 0; i < loop; i++) {
            if (size - offset > chunkSize) {
                subs.add(list.subList(offset, offset += chunkSize));
            } else {// 마지막 나머지부분 처리
                subs.add(list.subList(offset, size));
            }
        }

        return subs;

    }

    public static ArrayList<HashMap> split(Map devices, int chunkSize) {

      final ArrayList<HashMap> lists = new ArrayList<HashMap>();
        
          int i=0;
          Set<String> key = devices.keySet();
          Iterator<String> inter = key.iterator();
          
          HashMap<String,List> buff = null;
          while(inter.hasNext()){
              String keyName = inter.next();
            if( i%chunkSize == 0 ){
                buff = new HashMap<String,List>();
                lists.add(buff);
                buff.put(keyName, (List)devices.get(keyName));
            }else{
                buff.put(keyName, (List)devices.get(keyName));
            }
            i++;
        }

        return lists;

    }    
}
