/*
 * Process-wide configuration held in one lazily created Properties instance. The first access
 * fills in built-in defaults, an optional bootstrap file can then override or add keys, and set
 * changes single keys at runtime. The typed getters all go through getRequiredProperty, so a
 * missing key raises an error rather than returning null. reset discards everything, including
 * loaded and set values, and the next access starts again from the defaults.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Properties;

public class MinetraConfig extends Properties {
   private static MinetraConfig instance = null;

   public static void reset() {
      instance = null;
   }

   private static MinetraConfig getInstance() {
      if (instance == null) {
         // The constructor loads the defaults, so every fresh instance, including the one created
         // after reset, starts with these eight keys.
         instance = new MinetraConfig();
      }

      return instance;
   }

   private MinetraConfig() {
      this.loadDefaults();
   }

   public void loadDefaults() {
      this.put("com.minetra.core.defaultdatabase", "MinetraDatabase.bootstrap");
      this.put("com.minetra.core.administrator", "Administrator");
      this.put("com.minetra.core.superusername", "superuser");
      this.put("com.minetra.core.defaultownerauthority", "7");
      this.put("com.minetra.core.defaultgroupauthority", "7");
      this.put("com.minetra.core.defaultotherauthority", "7");
      this.put("com.minetra.core.parser.storeEntities", "true");
      this.put("com.minetra.index.fti.xhiveftiengine", "com.minetra.index.fti.lucene.MinetraLuceneFTIEngine");
   }

   public static void loadFile(String bootStrapFileName) {
      try {
         MinetraConfig conf = getInstance();
         try (FileInputStream fis = new FileInputStream(bootStrapFileName)) {
            // Properties.load writes file entries over existing ones, so a key in the file
            // replaces its default.
            conf.load(new BufferedInputStream(fis));
         }
      } catch (Exception e) {
         // A failed read drops the whole instance, so values loaded or set before this call are
         // lost too, not only the partial read.
         reset();
         throw new MinetraException(MinetraException.EXCEPTION_READING_PROPERTIES, e);
      }
   }

   public static String getRequiredProperty(String key) {
      MinetraConfig conf = getInstance();
      String value = conf.getProperty(key);
      if (value == null) {
         throw new MinetraException(MinetraException.MISSING_PROPERTY_VALUE, key);
      } else {
         return value;
      }
   }

   public static String getValue(String propertyName) {
      return getRequiredProperty(propertyName);
   }

   public static int getInt(String propertyName) {
      String value = getRequiredProperty(propertyName);

      try {
         // A value with spaces or a decimal point, such as "7 " or "7.0", fails to parse and is
         // reported with both the value and the key.
         return Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
         Object[] parameters = new Object[]{value, propertyName};
         throw new MinetraException(MinetraException.NO_INTEGER_PROPERTY_VALUE, nfe, parameters);
      }
   }

   public static boolean getBoolean(String propertyName) {
      // Boolean.valueOf yields true only for "true" in any letter case; any other present value,
      // such as "yes", gives false.
      return Boolean.valueOf(getRequiredProperty(propertyName));
   }

   public static String getDefaultDatabaseLocation() {
      String fdPrefix = getValue("com.minetra.core.databasepath");
      String defDB = getValue("com.minetra.core.defaultdatabase");
      String sep = System.getProperty("file.separator");
      String os = System.getProperty("os.name");
      if (os == null) {
         os = "WINDOWS";
      }

      if ((sep == null) & os.toUpperCase().startsWith("WINDOWS")) {
         sep = "\\";
      } else {
         sep = "/";
      }

      StringBuffer result = new StringBuffer();
      // databasepath has no default and throws 2302 unless loaded or set. For example, "/data"
      // gives "/data/MinetraDatabase.bootstrap".
      result.append(fdPrefix).append(sep).append(defDB);
      return result.toString();
   }

   public static void set(String propertyName, String value) {
      getInstance().setProperty(propertyName, value);
   }
}
