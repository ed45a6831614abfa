/*
 * Connects the 3D package to the lcdui and io platform APIs. It checks that render targets are
 * Graphics and images are Image, reads size and clip from a Graphics, and opens http or https
 * resources. It also decodes UTF-8 bytes and looks up a URI in a list.
 */
package javax.microedition.m3g;

class UtilProf{

    /**
     * Shared instance thrown by Util3D.throwEx for TTYPE_State when no message is given.
     */
    static final IllegalStateException ise=new IllegalStateException();

    static void throwIllegalStateException(String mesg){
        throw new IllegalStateException(mesg);
    }

    static void checkImageObject(Object image){
        if((image instanceof javax.microedition.lcdui.Image)==false){
            Util3D.throwEx(Util3D.TTYPE_Argument,"not image object");
        }
    }

    /**
     * A null target also fails here, because instanceof is false for null.
     */
    static void checkTargetObject(Object target){
        if((target instanceof javax.microedition.lcdui.Graphics)==false){
            Util3D.throwEx(Util3D.TTYPE_Argument,"not graphics object");
        }
    }

    private static native int NTVgetWidthFromTargetObject(javax.microedition.lcdui.Graphics target);
    static int getWidthFromTargetObject(Object target){
        checkTargetObject(target);
        return NTVgetWidthFromTargetObject((javax.microedition.lcdui.Graphics)target);
    }

    private static native int NTVgetHeightFromTargetObject(javax.microedition.lcdui.Graphics target);
    static int getHeightFromTargetObject(Object target){
        checkTargetObject(target);
        return NTVgetHeightFromTargetObject((javax.microedition.lcdui.Graphics)target);
    }
    /**
     * Adds the translation to the clip origin, giving the clip position in untranslated
     * coordinates: clipX 10 with translateX 5 gives 15.
     */
    static int getClipXFromTargetObject(Object target,int height){
        checkTargetObject(target);
        return ((javax.microedition.lcdui.Graphics)target).getClipX()+((javax.microedition.lcdui.Graphics)target).getTranslateX();
    }
    static int getClipYFromTargetObject(Object target,int height){
        checkTargetObject(target);
        return ((javax.microedition.lcdui.Graphics)target).getClipY()+((javax.microedition.lcdui.Graphics)target).getTranslateY();
    }

    static int getClipWidthFromTargetObject(Object target,int height){
        checkTargetObject(target);
        return ((javax.microedition.lcdui.Graphics)target).getClipWidth();
    }
    static int getClipHeightFromTargetObject(Object target,int height){
        checkTargetObject(target);
        return ((javax.microedition.lcdui.Graphics)target).getClipHeight();
    }

    static javax.microedition.io.InputConnection getURIConnection(String name) throws java.io.IOException{
        if(!name.startsWith("http://")&&!name.startsWith("https://")){
            return null;
        }
        return (javax.microedition.io.InputConnection) javax.microedition.io.Connector.open(name);
    }

    static Object createImageObject(byte[] b){
        return javax.microedition.lcdui.Image.createImage(b,0,b.length);
    }

    static String createUTF8String(byte[] data, int length){
        String s;
        // Decodes the first length bytes as UTF-8.
        try{
            s=new String(data,0,length,"UTF-8");
        }catch(java.io.UnsupportedEncodingException e){
            // If the platform lacks UTF-8, the same bytes are decoded with the default encoding.
            s=new String(data,0,length);
        }
        return s;
    }

    /**
     * Only the given uri is trimmed, and stored entries are compared as they are. Every element of
     * all must be a String, or the cast throws ClassCastException.
     */
    static boolean isNestURI(java.util.Vector all, String uri){
        uri=uri.trim();
        java.util.Enumeration e;
        String u;
        for(e=all.elements();e.hasMoreElements();){
            u=(String) e.nextElement();
            if(uri.equals(u)) return true;
        }
        return false;
    }
}
