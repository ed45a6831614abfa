/*
 * Collects tracing option names from the public setTrace methods of ProfileConfiguration, lets
 * callers switch options on or off by their lowercase names, and applies the chosen options to a
 * configuration through reflection. The constructor builds two arrays from one sorted list.
 * optionList keeps the original spelling that method and field names need, and smallOptionList
 * holds the lowercase names callers use, with index i naming the same option in both. setTrace and
 * setFromProperties fill selectedOptions, which setTraceConfiguration later reads.
 */
package com.sun.kvem.environment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TracingOptions {
   private static final Debug debug = Debug.create(TracingOptions.tracingOptionsClass == null ? (TracingOptions.tracingOptionsClass = classForName("com.sun.kvem.environment.TracingOptions")) : TracingOptions.tracingOptionsClass);
   private static final String methodPrefix = "setTrace";
   private final String[] optionList;
   private final String[] smallOptionList;
   /**
    * Lowercase names of enabled options; as a set, adding an enabled option again or removing an
    * absent one changes nothing.
    */
   private Set selectedOptions = new TreeSet();
   static Class tracingOptionsClass;
   static Class profileConfigurationClass;

   public TracingOptions() {
      Method[] methods = (profileConfigurationClass == null ? (profileConfigurationClass = classForName("com.sun.kvem.environment.ProfileConfiguration")) : profileConfigurationClass).getMethods();
      List options = new ArrayList();
      int prefixLength = "setTrace".length();

      for(int i = 0; i < methods.length; ++i) {
         String methodName = methods[i].getName();
         // getMethods also returns inherited public methods; a setter named setTraceGc gives the
         // option Gc.
         if (methodName.startsWith("setTrace")) {
            String option = methodName.substring(prefixLength);
            options.add(option);
         }
      }

      Collections.sort(options);
      debug.println(2, "Available tracing options are: {0}", options);
      int size = options.size();
      this.optionList = (String[])options.toArray(new String[size]);
      // Built from the same sorted list and lowercased below, so optionList[i] and
      // smallOptionList[i] match, e.g. Gc and gc.
      this.smallOptionList = (String[])options.toArray(new String[size]);

      for(int i = 0; i < this.smallOptionList.length; ++i) {
         this.smallOptionList[i] = this.smallOptionList[i].toLowerCase();
      }

   }

   public void setTrace(String option, boolean enabled) {
      // The comparison is exact, so callers must pass the lowercase form; a mixed-case name leads
      // to the exception.
      if (Arrays.binarySearch(this.smallOptionList, option) < 0) {
         debug.println(1, "{0} is not in {1}", option, this.smallOptionList);
         String message = new StringBuffer().append("'").append(option).append("' is not a valid tracing option").toString();
         throw new IllegalArgumentException(message);
      } else {
         if (enabled) {
            debug.println(1, "{0} := true", option);
            this.selectedOptions.add(option);
         } else {
            debug.println(1, "{0} := false", option);
            this.selectedOptions.remove(option);
         }

      }
   }

   public String[] getTraceOptions() throws CloneNotSupportedException {
      // Cloning hands out a copy of the stored names, and cloning an array does not actually throw
      // the declared exception.
      return (String[])this.smallOptionList.clone();
   }

   public void setTraceConfiguration(ProfileConfiguration configuration) {
      Class configurationClass = configuration.getClass();
      Class[] parameterTypes = new Class[]{Boolean.TYPE};
      Object[] arguments = new Object[]{Boolean.TRUE};

      // Each selected option's setter is called with true; unselected options are left untouched
      // rather than set to false.
      for(int i = 0; i < this.smallOptionList.length; ++i) {
         if (this.selectedOptions.contains(this.smallOptionList[i])) {
            // The setter name needs the original spelling, so a selected gc calls setTraceGc.
            String methodName = new StringBuffer().append("setTrace").append(this.optionList[i]).toString();

            try {
               Method method = configurationClass.getMethod(methodName, parameterTypes);
               method.invoke(configuration, arguments);
            } catch (Exception e) {
               // A missing or failing setter is only logged and reported, and the loop goes on
               // with the rest.
               debug.exception(1, e);
               System.err.println(new StringBuffer().append("Cannot set tracing option '").append(this.smallOptionList[i]).append("'").toString());
            }
         }
      }

   }

   /** Maps an option to the ProfileConfiguration field TRACE_..., and returns that field's value. */
   private String getPropertyKey(String option) {
      StringBuffer buffer = new StringBuffer("TRACE");

      for(int i = 0; i < option.length(); ++i) {
         char c = option.charAt(i);
         // An uppercase letter starts a new word, so ClassLoading gives the field name
         // TRACE_CLASS_LOADING.
         if (Character.isUpperCase(c)) {
            buffer.append('_').append(c);
         } else {
            buffer.append(Character.toUpperCase(c));
         }
      }

      String fieldName = buffer.toString();

      try {
         Field field = (profileConfigurationClass == null ? (profileConfigurationClass = classForName("com.sun.kvem.environment.ProfileConfiguration")) : profileConfigurationClass).getField(fieldName);
         // The static field is read with a null target, and its String value, not its name, is the
         // property key.
         return (String)field.get((Object)null);
      } catch (Exception e) {
         debug.exception(1, e);
         String message = new StringBuffer().append("ProfileConfiguration should contain a String field ").append(fieldName).toString();
         throw new ClassFormatError(message);
      }
   }

   public void setFromProperties(PropertiesFile file) {
      for(int i = 0; i < this.optionList.length; ++i) {
         String value = file.getProperty(this.getPropertyKey(this.optionList[i]));
         // A missing property gives null, which counts as false, so every option not set to true
         // is switched off.
         boolean enabled = "true".equalsIgnoreCase(value);
         this.setTrace(this.smallOptionList[i], enabled);
      }

   }

   /** Loads a class by name; a missing class is reported as NoClassDefFoundError. */
   static Class classForName(String className) {
      try {
         try {
            return Class.forName(className);
         } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /** Throws the given throwable without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

}
