/*
 * Holds fixed version numbers, a label and a build time behind one shared instance; main hands its
 * arguments, the numbers and the label to the inherited writeBuildInfoClass.
 */
package com.sonyericsson.sdkme.common;

/**
 * Static version information about the current build.
 */
public class BuildInfo extends BuildInfoWriter {
   public final int getMajor() { return 2; }
   public final int getMinor() { return 2; }
   public final int getMicro() { return 3; }
   public final String getLabel() { return "(R2A017)"; }
   public final String getDate() { return "Fri Sep 30 09:41:44 CEST 2005"; }
   /**
    * Gives major.minor.micro, then a space and the label; here the numbers read 2.2.3.
    */
   public final String getVersion() { return getMajor()+"."+getMinor()+"."+getMicro()+" "+getLabel(); }

   private static BuildInfo instance = new BuildInfo();

   public static BuildInfo getInstance() { return instance; }

   public static void main(String args[]) {
      writeBuildInfoClass(args, getInstance().getMajor(), getInstance().getMinor(),
                          getInstance().getMicro(), getInstance().getLabel());
   }

}
