package com.sun.kvem.midp;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.EmulResource;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.PathUtils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This serves as the connection for classes that need to get text strings
 * and localized date and time formats from the resources.<br>
 * 这是需要从资源文件中获取文本字符串及本地化日期时间格式的类的连接。<br>
 * 
 */
public class ResourceBridge{
	
    private static final Debug debug = Debug.create(ResourceBridge.class);
	
    /**
     * The current internationalized resources for the KToolbar.<br>
     * KToolbar的国际化资源。
     */
    private static ResourceBundle bundle = null;
    
    /**
     * The locale specific resource for dates and times.<br>
     * 特定语言环境的日期和时间资源。<br>
     */
    private static EmulResource resource = null;
    
    /**
     * Returns the resource bundle, loading it for the default locale
     * on first use.<br>
     * 返回资源束，首次使用时为默认区域加载。<br>
     * 
     * @return The resource bundle with all of the internationalized
     *         resources.<br>
     *         资源包含所有国际化资源。<br>
     */
    public static synchronized ResourceBundle getBundle(){
        // The bundle is loaded only once. If loading fails, bundle stays null, this returns null,
        // and the next call tries again.
        if (bundle == null)
            loadResourceBundle(Locale.getDefault().toString());
        
        return bundle;
    }
    
    /**
     * Load the resource bundle for the given locale.<br>
     * 为给定的区域设置加载资源束。<br>
     * @param localeString 
     *        The locale for which to load the resources.<br>
     *        加载资源的区域。
     * @return True if resources were sucessfully loaded. False otherwise.<br>
     *         如果成功加载了资源，则为True。<br>
     */
    public static boolean loadResourceBundle(String localeString) {
        debug.println(1, "Attempting to load for {0}", localeString);
        
        // The default locale is used when localeString is null or empty.
        Locale l = Locale.getDefault();;
        
        if (localeString != null && localeString.length() > 0) {
            // The string is split on "_". Example: "en" gives Locale("en"), "en_US" gives
            // Locale("en","US"), and a third part becomes the variant. Any tokens after the third
            // are ignored.
            StringTokenizer tok = new StringTokenizer(localeString, "_");
            String tok1 = tok.nextToken();
            
            /* Do not try to get an invalid locale. */
            if (!tok.hasMoreTokens()) {
                l = new Locale(tok1);
            } else {
                String tok2 = tok.nextToken();
                
                /* Do not try to get an invalid locale. */
                if (!tok.hasMoreTokens()) {
                    l = new Locale(tok1, tok2);
                } else {
                    String tok3 = tok.nextToken();
                    l = new Locale(tok1, tok2, tok3);
                }
            }
        }
        
        debug.println(1, "Locale is {0}", l);
        
		// This one loader over ToolkitDirs.LIB serves both the ME_I18N bundle and the Resource_
		// class.
		ClassLoader cl = PathUtils.createClassLoader(
        				new String[]{ ToolkitDirs.LIB });
		
		try {
			
		    // 获取本地资源包
		    bundle = ResourceBundle.getBundle("ME_I18N", l, cl);
			// The class name uses the raw string, e.g. "en_US" gives "Resource_en_US". bundle is
			// already assigned at this point, so a missing class still leaves the bundle loaded,
			// and resource keeps its previous value.
			String className = "Resource_" + localeString;
			
			// 加载类
			Class localeRes = cl.loadClass(className);
            resource = (EmulResource)localeRes.newInstance();
            resource.setBundle(bundle); // bundle管理资源ME_I18N
            
        } catch (java.lang.ClassNotFoundException cnf) {
            debug.exception(1, cnf); // 调试异常
            
        } catch (java.lang.InstantiationException bundleLoadException) {
            debug.exception(1, bundleLoadException);
        
        } catch (java.lang.IllegalAccessException bundleLoadException) {
            debug.exception(1, bundleLoadException);
		
        } catch (java.util.MissingResourceException mre) {
            debug.exception(1, mre);
        }
		// True only reflects the text bundle, including one loaded by an earlier call. It says
		// nothing about the date and time resource.
		return bundle != null;
    } // End of loadResourceBundle(String localeString)-----------
        
    /**
     * Uses <code>ressString</code>, with blanks and colons replaced by
     * underscores, as key to find the appropriate string in the loaded
     * resource bundle. Strings with line breaks are looked up line by line.<br>
     * 使用<code>ressString</code>（空格和冒号替换为下划线）作为键在加载的资源包中查找合适的字符串。<br>
     * 
     * @param ressString 
     *        The string to use as the key for the resource bundle's
     *        <code>getString</code> method.<br>
     *        用作资源包的<code>getString</code>方法键的字符串。
     * @return The resource associated with the key, or
     *         <code>ressString</code> if no resource is associated with it.<br>
     *         与键关联的资源；如果没有资源与其关联，则返回<code>ressString</code>。<br>
     */
    public static String getString(String ressString){
    	
		String tKey = null;
		
		// 替换键值
		tKey = ressString.replace(' ', '_');
        // Example: "Save As:" is looked up as "Save_As_". Newlines are not replaced, so the line
        // split below still works.
        tKey = tKey.replace(':', '_');
		
		// 在资源中查找key值
		if (ressString.indexOf("\n") == -1) {
			
			/* This should take care of most resources. */
		    try {
			return getBundle().getString(tKey);
		    } catch (MissingResourceException mre) {
			debug.println(1, 
				"Couldn't find text for resource {0}", ressString);
			debug.println(1, 
				"tKey = {0}", tKey);
			return ressString;
		    }
		}
		else {
			
	     /* Take care of resources with formatting 
		    * ( line breaks ) in them.
		    */
		    StringTokenizer st = new StringTokenizer(tKey, "\n");
		    String tempString = null;
		    
			try {
		    
			    StringBuffer tbuff = new StringBuffer();
		    
			    // Each line is looked up separately and the results are joined with "\n".
			    // StringTokenizer skips empty tokens, so "A\n\nB" gives two lookups and only one
			    // newline.
			    while (st.hasMoreTokens()) {
		    	    tempString = st.nextToken();
		    	    tbuff.append(getBundle().getString(tempString));
		    	    tbuff.append("\n");
		        }
		    
			    /* Delete the last \n character. 
			    ** Delete by setting the new length.
			    */
			    tbuff.setLength(tbuff.length() - 1);
		    
			    return tbuff.toString();
		    
			} catch (MissingResourceException mre) {
			    Debug.warning("Resource " + ressString + 
				" has line breaks in it. " +
				"Missing text for portion '" +
				tempString + "'");
			    // One missing line makes the whole original string come back unchanged. tempString
			    // names the line that failed.
			    return ressString;
			}
		}
    }
    
    /**
     * Returns <code>true</code> if AM/PM fields
     * should follow rather
     * than precede the corresponding time string, 
     * <code>false</code> otherwise.<br>
     * 如果AM/PM字段应该跟随而不是在相应的时间字符串之前，则返回<code>true</code>，否则，返回<code>false</code>。<br>
     * 
     * @return <code>true</code> if AM/PM fields
     *         should follow rather
     *         than precede the corresponding time string, 
     *         <code>false</code> otherwise.<br>
     *         如果AM/PM字段应该跟随而不是在相应的时间字符串之前，则返回<code>true</code>，否则，返回<code>false</code>。<br>
     */
    public static boolean isLocalizedAMPMafterTime(){
	if ( null != resource ) {
	    return resource.isLocalizedAMPMafterTime();
	};
	// Without a locale resource, AM/PM is placed after the time.
	return true;	
    }

    /**
     * Gets the first day of the week. Return value
     * should be one of the constants <code>MONDAY</code>, 
     * <code>TUESDAY</code>,<code>WEDNESDAY</code>, 
     * <code>THURSDAY</code>,<code>FRIDAY</code>, 
     * <code>SATURDAY</code>, <code>SUNDAY</code>.<br>
     * 获取一周的第一天。返回值应该是常量<code>星期一</code>之一，
     * <code>星期二</code>，<code>星期三</code>，
     * <code>星期四</code>，<code>星期五</code>，
     * <code>星期六</code>，<code>星期日</code>。<br>
     * 
     * @return Constant representing the 
     *         first day of the week.<br> 
     *         表示一周第一天的常数。<br> 
     */
    public static int getLocalizedFirstDayOfWeek(){
		if ( null != resource ) {
			return resource.getLocalizedFirstDayOfWeek();
		};
		// 默认：1（Calendar.SUNDAY）
		return 1; 
    }
    
    /**
     * Gets the date string in the localized format, or <code>null</code>
     * if no locale specific resource is loaded.<br>
     * 获取本地化格式的日期字符串；如果没有加载特定语言环境的资源，则返回<code>null</code>。<br>
     */
    public static String getLocalizedDateString(String calStr, String dStr, 
            String mStr, String yStr) {
    	String ret = null;
		if ( null != resource ) {
			ret = resource.getLocalizedDateString(
                calStr, dStr, mStr, yStr);
		};
		// Callers must handle null whenever no Resource_ class was loaded, and the same holds for
		// the two methods below.
		return ret;
    }
        
    /**
     * Gets the time string in the localized format, or <code>null</code>
     * if no locale specific resource is loaded.<br>
     * 获取本地化格式的时间字符串；如果没有加载特定语言环境的资源，则返回<code>null</code>。<br>
     */
    public static String getLocalizedTimeString(String calStr, String hStr, 
                                                String mStr, String pmStr){
    	String ret = null;
		if ( null != resource ) {
			ret = resource.getLocalizedTimeString(
                calStr, hStr, mStr, pmStr);
		};
		return ret;
    }
    
    /**
     * Gets the combined date and time string in the localized format, or
     * <code>null</code> if no locale specific resource is loaded.<br>
     * 获取本地化格式的组合日期和时间字符串；如果没有加载特定语言环境的资源，则返回<code>null</code>。<br>
     */
    public static String getLocalizedDateTimeString(String calStr, 
            String dOrTStr, 
            String lPatternStr, String dStrU, String mStrU, String dayStr, 
            String d, String val) {
    	
    	String ret = null;
		if ( null != resource ) {
			ret = resource.getLocalizedDateTimeString(
                calStr, dOrTStr, lPatternStr, 
                dStrU, mStrU, dayStr, 
                d, val);
		};
		return ret;
    }
}
