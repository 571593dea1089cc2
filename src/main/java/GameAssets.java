/*
 * Loads the game's static resources and hands them out by index through getters. Fonts, images and
 * sounds come from a boot archive; textures, sprite templates, arenas and car models come from
 * separate archives. Each is read in sequence from a DataInputStream in a fixed binary layout and
 * kept in static arrays. Textures must load before sprite templates, arenas, the wheel and cars,
 * because those read the texture array as they are built. createCar copies a loaded model and
 * textures the copy by variant. The class also lists and loads language packs, parses a static
 * table of NAME/class car entries, and runs a one-time check of the source URL and a bundled
 * resource.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameAssets {
   /**
    * checkLicense compares these values with String.hashCode of the host part of the source URL.
    */
   public static final int[] allowedHostHashes = new int[]{-1312091904};
   /**
    * When false, checkLicense skips the host comparison and only scans the bundled resource.
    */
   private static boolean restrictHosts = false;
   /**
    * licenseChecked makes the checks run once; later calls return licenseValid unchanged.
    */
   private static boolean licenseChecked = false;
   private static boolean licenseValid = false;
   private static TextFont[] fonts;
   private static BillboardSprite[] spriteTemplates;
   private static Image[] images;
   private static Player[] sounds = null;
   private static Texture[] textures = new Texture[7];
   private static Kart[] cars = new Kart[5];
   private static Ball[] arenas = new Ball[4];
   private static float[] arenaGrips = new float[4];
   private static int[] arenaColors = new int[4];
   /**
    * Each entry is a name, a slash and a one-digit class, and the five classes 0 to 4 have five
    * names each.
    */
   private static String[] carNameList = new String[]{"CAMPER/0", "GREEN/0", "DEADMAN/0", "THUNDER/0", "SCREAMER/0", "HAVOC/1", "BASTARD/1", "KICKER/1", "BRUTAL/1", "VOLCANO/1", "SLEEKY/2", "CHUCKY/2", "DARKER/2", "SILVER/2", "BANDITO/2", "SHREDDER/3", "HUNTER/3", "SEEKER/3", "DUSTER/3", "EXPLODER/3", "CRASHER/4", "BLASTING/4", "BADMAN/4", "BUZZING/4", "STILETTO/4"};
   private static ResourceArchive carArchive = null;
   private static ResourceArchive arenaArchive = null;
   private static ResourceArchive textureArchive = null;
   private static ResourceArchive effectArchive = null;
   private static ResourceArchive langArchive = null;
   private static String[] languageCodes = null;
   private static String[] languageNames = null;
   private static Figure wheelFigure = null;
   private static Texture wheelTexture = null;
   private static float wheelRadius;

   /**
    * read may return fewer bytes than requested, so the loop continues until the array is full or
    * the stream ends. AppContext.onBlockLoaded is then called once for the whole block.
    */
   private static final byte[] readBytes(DataInputStream in, int length) throws IOException {
      byte[] data = new byte[length];
      int read = 0;
      int offset = 0;

      do {
         read = in.read(data, offset, length - offset);
         offset += read;
      } while(read >= 0 && offset < data.length);

      AppContext.onBlockLoaded();
      return data;
   }

   /**
    * A four-byte big-endian length comes before the bytes.
    */
   private static final byte[] readByteArray(DataInputStream in) throws IOException {
      int length = in.readInt();
      byte[] data = readBytes(in, length);
      return data;
   }

   /**
    * Stored as a signed short in thousandths, so 1500 reads as 1.5; readPercentFloat works the
    * same way in hundredths.
    */
   private static final float readSmallFloat(DataInputStream in) throws IOException {
      return 0.001F * in.readShort();
   }

   private static final float readPercentFloat(DataInputStream in) throws IOException {
      return 0.01F * in.readShort();
   }

   public static Image readImage(DataInputStream in) throws IOException {
      int length = in.readInt();
      Image image = Image.createImage(readBytes(in, length), 0, length);
      System.gc();
      return image;
   }

   /**
    * The layout is a format byte, a loop count byte, a length int, then the data. Formats 0, 1 and
    * 2 select MIDI, AMR and WAV, and any other value leaves the content type null.
    */
   private static Player readSound(DataInputStream in) throws Exception {
      byte format = in.readByte();
      byte loopCount = in.readByte();
      int length = in.readInt();
      byte[] data = readBytes(in, length);
      String contentType = null;
      switch(format) {
      case 0:
         contentType = "audio/midi";
         break;
      case 1:
         contentType = "audio/amr";
         break;
      case 2:
         contentType = "audio/x-wav";
      }

      Player player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
      player.realize();
      player.setLoopCount(loopCount);
      return player;
   }

   /**
    * Each of the count parts covers characters first..last, with one signed byte per character
    * followed by the part's image; first 32 and last 126 read 95 bytes. The flag is true when its
    * byte is positive, and it applies to every part.
    */
   private static TextFont readFont(DataInputStream in) throws IOException {
      TextFont group = new TextFont();
      byte count = in.readByte();
      boolean flag = in.readByte() > 0;

      while(count-- > 0) {
         short first = in.readShort();
         short last = in.readShort();
         short width = in.readShort();
         short height = in.readShort();
         int entryCount = last - first + 1;
         int[] values = new int[entryCount];
         int index = 0;

         while(entryCount-- > 0) {
            values[index++] = in.readByte();
         }

         group.addPart(new GlyphStrip(readImage(in), values, first, last, width, height, flag));
      }

      return group;
   }

   private static BillboardSprite readSpriteTemplate(DataInputStream in) throws IOException {
      byte frameCount = in.readByte();
      float frameRate = readSmallFloat(in);
      float width = readSmallFloat(in);
      float height = readSmallFloat(in);
      // Java evaluates arguments left to right, so the four shorts are read in argument order
      // after the three floats. Every template uses texture 1.
      return new BillboardSprite(textures[1], in.readShort(), in.readShort(), in.readShort(), in.readShort(), frameCount, frameRate, width, height);
   }

   private static Figure readFigure(DataInputStream in) throws IOException {
      return new Figure(readByteArray(in));
   }

   private static Texture readTexture(DataInputStream in) throws IOException {
      byte[] data = readByteArray(in);
      Texture texture = new Texture(data, true);
      return texture;
   }

   /**
    * The wheel radius comes before its figure. The wheel uses texture 1, so textures must already
    * be loaded.
    */
   private static void loadWheel(DataInputStream in) throws IOException {
      wheelRadius = readSmallFloat(in);
      wheelFigure = readFigure(in);
      wheelTexture = textures[1];
   }

   /**
    * Mass and power are whole-number shorts, while the sizes are in thousandths. Then come
    * bodyCount body figures and four part figures per damage level, so 3 levels read 12.
    */
   private static Kart readCar(DataInputStream in) throws IOException {
      float mass = in.readShort();
      float power = in.readShort();
      float width = readSmallFloat(in);
      float length = readSmallFloat(in);
      float height = readSmallFloat(in);
      float frontAxle = readSmallFloat(in);
      float rearAxle = readSmallFloat(in);
      float frontWheelX = readSmallFloat(in);
      float rearWheelX = readSmallFloat(in);
      byte bodyCount = in.readByte();
      Figure[] bodies = new Figure[bodyCount];

      for(int i = 0; i < bodyCount; ++i) {
         bodies[i] = readFigure(in);
      }

      byte damageLevels = in.readByte();
      Figure[] parts = new Figure[damageLevels * 4];

      for(int i = 0; i < parts.length; ++i) {
         parts[i] = readFigure(in);
      }

      Kart car = new Kart(bodies, parts, damageLevels, mass, power, width, length, height, frontAxle, rearAxle, frontWheelX, rearWheelX);
      // Every car shares the same wheel, so loadWheel must run earlier on the same stream.
      car.setWheelFigure(wheelFigure, wheelTexture, wheelRadius);
      return car;
   }

   /**
    * The name is resolved under /data/ on the classpath, and a missing file throws
    * IllegalArgumentException instead of returning null.
    */
   public static final DataInputStream openResource(String name) {
      InputStream stream = AppContext.instance.getClass().getResourceAsStream("/data/" + name);
      if(stream == null) {
         throw new IllegalArgumentException("Can't open resource file: " + name);
      } else {
         return new DataInputStream(stream);
      }
   }

   /**
    * Each archive is opened on first use and then kept. A null name opens the first entry, which
    * the loaders read as one sequential stream.
    */
   private static DataInputStream openArenaStream(String name) {
      if(arenaArchive == null) {
         arenaArchive = new ResourceArchive("/data/arena.irf");
      }

      return name == null?arenaArchive.openEntryAt(0):arenaArchive.openEntry(name);
   }

   private static DataInputStream openCarStream(String name) {
      if(carArchive == null) {
         carArchive = new ResourceArchive("/data/cars.irf");
      }

      return name == null?carArchive.openEntryAt(0):carArchive.openEntry(name);
   }

   private static DataInputStream openTextureStream(String name) {
      if(textureArchive == null) {
         textureArchive = new ResourceArchive("/data/textures.irf");
      }

      return name == null?textureArchive.openEntryAt(0):textureArchive.openEntry(name);
   }

   private static DataInputStream openEffectStream(String name) {
      if(effectArchive == null) {
         effectArchive = new ResourceArchive("/data/effects.irf");
      }

      return name == null?effectArchive.openEntryAt(0):effectArchive.openEntry(name);
   }

   /**
    * Arenas, sprite templates and cars all read textures, so textures load first. An IOException
    * silently skips the remaining steps and leaves their arrays unfilled.
    */
   public static void loadAll() {
      try {
         loadTextures();
         loadSpriteTemplates();
         loadArenas();
         loadCars();
      } catch (IOException e) {
         ;
      }

   }

   private static void loadTextures() throws IOException {
      DataInputStream in = openTextureStream(null);

      for(int i = 0; i < 7; ++i) {
         GameAssets.textures[i] = readTexture(in);
      }

   }

   /**
    * A negative variant picks texture 6. Cars 0 to 3 take 2 for variant 0 and 3 otherwise, and
    * higher indexes take 4 or 5 the same way, so car 4 with variant 1 gets texture 5.
    */
   private static Texture selectTexture(int carIndex, int variant) {
      int textureIndex;
      if(variant < 0) {
         textureIndex = 6;
      } else if(carIndex < 4) {
         textureIndex = variant == 0? 2:3;
      } else {
         if(carIndex < 0) {
            return null;
         }

         textureIndex = variant == 0? 4:5;
      }

      return GameAssets.textures[textureIndex];
   }

   private static void loadCars() throws IOException {
      DataInputStream in = openCarStream(null);
      loadWheel(in);

      for(int i = 0; i < 5; ++i) {
         GameAssets.cars[i] = readCar(in);
         // The labels run from _car0 to _car4, matching getCarKey.
         GameAssets.cars[i].label = getCarKey(i);
      }

   }

   private static void loadArenas() throws IOException {
      DataInputStream in = openArenaStream(null);
      // The scale is in hundredths, and one ground figure with texture 1 is shared by every arena.
      float scale = readPercentFloat(in);
      Figure ground = readFigure(in);
      ground.setTexture(textures[1]);
      byte count = in.readByte();

      for(int i = 0; i < count; ++i) {
         // Each arena stores a grip percent byte, three colour shorts, then its figure. Grip 80
         // becomes 0.8, and colour 255, 128, 0 packs to 0xFF8000.
         byte gripPercent = in.readByte();
         short red = in.readShort();
         short green = in.readShort();
         short blue = in.readShort();
         float grip = gripPercent / 100.0F;
         int color = red << 16 | green << 8 | blue;
         arenaGrips[i] = grip;
         arenaColors[i] = color;
         Figure figure = readFigure(in);
         Ball arena = new Ball(ground, figure, scale);
         arena.grip = arenaGrips[i];
         arena.setColor(arenaColors[i]);
         arena.setTexture(textures[0]);
         arenas[i] = arena;
      }

   }

   /**
    * Returns a copy so each use can be textured separately. Texture 6 is always passed as well,
    * and a negative variant sets the final flag.
    */
   public static Kart createCar(int carIndex, int variant) {
      Kart car = cars[carIndex].copy();
      car.setTextures(selectTexture(carIndex, variant), textures[6], variant < 0);
      return car;
   }

   public static String getCarKey(int index) {
      return "_car" + index;
   }

   public static Ball getArena(int index) {
      return arenas[index];
   }

   public static String getArenaKey(int index) {
      return "_arena" + index;
   }

   private static final void ensureLangArchive() {
      if(langArchive == null) {
         langArchive = new ResourceArchive("/data/lang.irf");
      }

   }

   private static final void loadLanguages() {
      ensureLangArchive();
      // The language archive's entry names serve as the language codes, index for index with
      // languageNames.
      languageCodes = langArchive.entryNames;
      int count = languageCodes.length;
      languageNames = new String[count];
      int i = 0;

      while(i < count) {
         DataInputStream in = langArchive.openEntryAt(i);
         // An entry whose first string is not "lang", or that fails to read, is listed under the
         // name ULANG.
         String name = "ULANG";

         try {
            String header = in.readUTF();
            if(header.equals("lang")) {
               name = in.readUTF();
            }
         } catch (IOException e) {
            ;
         }

         languageNames[i++] = name;
      }

   }

   public static final String[] getLanguageNames() {
      if(languageNames == null) {
         loadLanguages();
      }

      return languageNames;
   }

   public static final String[] getLanguageCodes() {
      if(languageCodes == null) {
         loadLanguages();
      }

      return languageCodes;
   }

   private static DataInputStream openLangStream(int index) {
      ensureLangArchive();
      return langArchive.openEntryAt(index);
   }

   /**
    * Searches the codes in order and returns the first match, or -1 when there is none.
    */
   private static final int findLanguageIndex(String code) {
      String[] names = getLanguageNames();
      String[] codes = getLanguageCodes();

      for(int i = 0; i < names.length; ++i) {
         if(codes[i].equals(code)) {
            return i;
         }
      }

      return -1;
   }

   public static final void setLanguage(int index) {
      DataInputStream in = openLangStream(index);
      Texts.load(in);
   }

   /**
    * If loading the stored index throws, the stored language is reset to index 0 through
    * Settings.setLanguage.
    */
   public static final synchronized void applyDefaultLanguage() {
      try {
         setLanguage(Settings.getLanguage());
      } catch (Exception e) {
         Settings.setLanguage(0, true);
      }

   }

   /**
    * Uses the first two characters of the locale, so "en-US" becomes "en". Without a match it
    * tries "en", then falls back to index 0.
    */
   public static final int languageIndexFor(String locale) {
      String code = "en";
      if(locale != null) {
         code = locale.substring(0, 2);
      }

      int index;
      if((index = findLanguageIndex(code)) < 0) {
         int fallback;
         if((fallback = findLanguageIndex("en")) >= 0) {
            index = fallback;
         } else {
            index = 0;
         }
      }

      return index;
   }

   /**
    * The boot archive's first entry holds four fonts, then five images, then two sounds, read in
    * that order from one stream.
    */
   public static final void loadBoot() {
      ResourceArchive archive = new ResourceArchive("/data/boot.irf");
      DataInputStream in = archive.openEntryAt(0);
      loadFonts(in);
      loadImages(in);
      loadSounds(in);
   }

   private static final void loadFonts(DataInputStream in) {
      fonts = new TextFont[4];
      int i = 0;

      // i advances before each read, so a font that fails leaves a null slot and the loop still
      // ends; loadImages and loadSounds work the same way.
      while(i < 4) {
         try {
            fonts[i++] = readFont(in);
         } catch (IOException e) {
            ;
         }
      }

   }

   public static final TextFont getFont(int index) {
      return fonts[index];
   }

   private static final void loadSpriteTemplates() {
      DataInputStream in = openEffectStream(null);
      spriteTemplates = new BillboardSprite[3];

      for(int i = 0; i < 3; ++i) {
         try {
            spriteTemplates[i] = readSpriteTemplate(in);
         } catch (Exception e) {
            ;
         }
      }

   }

   public static final BillboardSprite getSpriteTemplate(int index) {
      return spriteTemplates[index];
   }

   private static final void loadImages(DataInputStream in) {
      images = new Image[5];
      int i = 0;

      while(i < 5) {
         try {
            images[i++] = readImage(in);
         } catch (IOException e) {
            ;
         }
      }

   }

   public static final Image getImage(int index) {
      return images[index];
   }

   private static final void loadSounds(DataInputStream in) {
      sounds = new Player[2];
      int i = 0;

      while(i < 2) {
         try {
            sounds[i++] = readSound(in);
         } catch (Exception e) {
            ;
         }
      }

   }

   public static final Player getSound(int index) {
      return sounds[index];
   }

   public static final int getSoundCount() {
      return sounds != null?sounds.length:0;
   }

   public static final int getNameCount() {
      return carNameList.length;
   }

   /**
    * Copies names whose class lies in minClass..maxClass into out, starting at start and stopping
    * when out is full. It returns the next free index, so classes 0 to 1 from start 0 fill 10
    * slots and return 10.
    */
   public static final int collectNames(String[] out, int start, int minClass, int maxClass) {
      int outIndex = start;
      for(int i = 0; i < carNameList.length && outIndex < out.length; ++i) {
         int carClass = getCarClass(carNameList[i]);
         if(carClass >= minClass && carClass <= maxClass) {
            out[outIndex++] = carNameList[i];
         }
      }

      return outIndex;
   }

   public static final void copyNames(String[] out) {
      System.arraycopy(carNameList, 0, out, 0, out.length);
   }

   public static final String[] getCarNames() {
      return carNameList;
   }

   public static final String getCarName(String entry) {
      // 47 is the slash character, so "CAMPER/0" gives "CAMPER".
      return entry.substring(0, entry.indexOf(47));
   }

   public static final int getCarClass(String entry) {
      // Takes the digit after the slash minus '0' (48), so "SHREDDER/3" gives 3.
      return entry.charAt(entry.indexOf(47) + 1) - 48;
   }

   /**
    * The checks run once, and a null source URL leaves licenseValid false. With restrictHosts set,
    * the URL must start with a decoded prefix, contain a later slash, and have a host whose hash
    * is listed.
    */
   public static final boolean checkLicense() {
      String url = AppContext.sourceUrl;
      if(!licenseChecked) {
         licenseChecked = true;
         if(url != null) {
            boolean valid = false;
            if(restrictHosts) {
               url = url.trim();
               url = url.toLowerCase();
               if(!url.startsWith(MathUtil.decodeString("9EEAi^^"))) {
                  return licenseValid;
               }

               int hostStart = "9EEAi^^".length();
               int pathStart;
               if((pathStart = url.indexOf(47, hostStart)) < 0) {
                  return licenseValid;
               }

               int lastDot;
               if((lastDot = url.lastIndexOf(46, pathStart)) < 0) {
                  return licenseValid;
               }

               int previousDot = url.lastIndexOf(46, lastDot - 1);
               if(previousDot > 0 && url.substring(previousDot + 1, lastDot).equals("com")) {
                  previousDot = url.lastIndexOf(46, previousDot - 1);
               }

               if(previousDot > 0) {
                  hostStart = previousDot + 1;
               }

               int hostHash = url.substring(hostStart, pathStart).hashCode();

               for(int i = 0; i < allowedHostHashes.length; ++i) {
                  if(allowedHostHashes[i] == hostHash) {
                     valid = true;
                     break;
                  }
               }

               if(!valid) {
                  return licenseValid;
               }
            } else {
               valid = true;
            }

            InputStream stream;
            if((stream = AppContext.instance.getClass().getResourceAsStream(MathUtil.decodeString("^|t%p\\x}u^|p}xut$%]|u"))) != null) {
               StringBuffer line = new StringBuffer();
               String marker = MathUtil.decodeString("|xs=6E\\y2C\\&#{");

               try {
                  int ch;
                  // CR and LF end a line, and characters at or below space are dropped, so
                  // whitespace does not affect the marker match.
                  while((ch = stream.read()) >= 0) {
                     if(ch != 10 && ch != 13) {
                        if(ch > 32) {
                           line.append((char)ch);
                        }
                        continue;
                     }

                     // a line starting with the marker invalidates the license
                     if(line.toString().startsWith(marker)) {
                        valid = false;
                        break;
                     }

                     line.setLength(0);
                  }

                  // The last line may have no newline after it, so it is checked once more after
                  // the loop.
                  if(line.length() > 0 && line.toString().startsWith(marker)) {
                     valid = false;
                  }
               } catch (IOException e) {
                  valid = false;
               }

               // licenseValid is set only when the resource exists; otherwise it stays false even
               // for an accepted host.
               licenseValid = valid;
            }
         }
      }

      return licenseValid;
   }
}
