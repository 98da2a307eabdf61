package com.talrifen.xpush.service.notification.constants;

/**
 * Maps each OS to a numeric code; valueOf(int) reverses the mapping and returns null for any code
 * other than 1 or 2.
 */
public enum Osname {
    iOS(1),
    Android(2)
    ;
    
    private int value;
    
    Osname(int value){
        this.value = value;
    }
    
    public static Osname valueOf(int value){
        switch(value){
            case 1:
                return iOS;
            case 2:
                return Android;
            default:
                return null;
        }
    }
    
    public int intValue(){
        return this.value;
    }
}
