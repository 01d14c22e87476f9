package dalnevo.iris;

/** 
 *  Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
    public static final class anim {
        /**  Define animation used for transitioning Advertisements  
         */
        public static final int slidein=0x7f040011;
        public static final int slideout=0x7f040012;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200f2;
    }
    public static final class string {
        public static final int app_name=0x7f0901be;
    }
    public static final class style {
        /** 
        Base application theme, dependent on API level. This theme is replaced
        by AppBaseTheme from res/values-vXX/styles.xml on newer devices.
    
         */
        public static final int AppBaseTheme=0x7f0d000c;
        /**  Application theme.  
         All customizations that are NOT specific to a particular API-level can go here. 
         */
        public static final int AppTheme=0x7f0d0093;
    }
}
