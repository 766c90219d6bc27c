/*
 * Builds and animates an M3G club scene: setup loads a club world from a resource block chosen by
 * mode, swaps in textures decoded from palettized BMP blocks, strips the loaded lights and splits
 * the world into clubGroup and a dancerGroup holding fresh lights and up to four dancers. Six
 * dancer templates are loaded once and duplicated by addDancer into fixed slots. advance
 * accumulates time, lowers new dancers onto their slots, animates everything and calls
 * updateMotion, which steers the camera from the renderer's key state and periodically cuts to the
 * next dancer. render draws only after the first advance, refreshing the offscreen club pass on
 * each cut, and stop or stepWalk clear the dancers.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * 3D club scene with dancers, lights and a moving camera.
 */
public final class ClubScene {
   /**
    * Source of resource blocks (loadBlock leaves bytes in data), screen size, random numbers and
    * the heldKeys/pressedKeys bit sets.
    */
   FontRenderer renderer = null;
   /**
    * Mask ANDed with the renderer's key bits, so a control bit only works when it is also set
    * here.
    */
   private int flags = 0;
   /**
    * Picks the club resource in setup; modes 9 and 10 also keep the club animating with no dancers
    * present.
    */
   private int mode = 0;
   /**
    * Number of live entries in dancerNodes and dancerCopies, and the slot the next addDancer
    * fills.
    */
   private int dancerCount = 0;
   /**
    * Running sum of advance steps, used as the animation time.
    */
   private int elapsed = 0;
   /**
    * Step from the latest advance call; stepWalk scales its progress by it.
    */
   private int speed = 1;
   private boolean ready = false;
   /**
    * Seconds-like unit between automatic camera cuts; delay is reset to tempo * 1000 step units.
    */
   int tempo = 7;
   /**
    * Sign (+1 or -1) of the camera's sideways drift around the target.
    */
   private int direction;
   /**
    * Countdown in step units to the next automatic cut while dancers exist.
    */
   int delay;
   /**
    * Index of the dancer the camera currently looks at.
    */
   private byte currentDancer;
   /**
    * Camera location, moved by updateMotion.
    */
   Vector3 position = null;
   /**
    * Point the camera looks at; each cut puts it at the chosen dancer's x and z.
    */
   Vector3 target = null;
   /**
    * Scratch direction vector, reused for camera-to-target and target-to-camera directions.
    */
   Vector3 velocity = null;
   /**
    * Sideways vector the camera drifts along.
    */
   Vector3 heading = null;
   /**
    * Fixed reference; only the sign of its dot product with velocity is used.
    */
   Vector3 normal = null;
   Transform initialTransform = null;
   Transform scratchTransform = null;
   Transform sceneTransform = null;
   /**
    * Camera rotation in degrees about the computed axis.
    */
   private float angle = 0.0F;
   /**
    * Set whenever the camera pose may have changed, so updateMotion recomputes the orientation.
    */
   private boolean orientationDirty = true;
   /**
    * Set on each camera cut; makes render redo the club pass and lets updateMotion write the
    * camera pose.
    */
   private boolean redrawPending = true;
   Camera camera = null;
   private int frameStart = 0;
   private int frameEnd = 0;
   private int frameTime = 0;
   /**
    * Sum of frameTime over frameCount frames; dividing them gives the mean render time.
    */
   int totalRenderTime = 0;
   int frameCount = 0;
   World world = null;
   Group clubGroup = null;
   Group dancerGroup = null;
   /**
    * One parent Group per slot, carrying the slot translation and the random facing.
    */
   private Group[] dancerNodes = new Group[]{null, null, null, null};
   /**
    * Source meshes indexed by dancer type 0..5, duplicated by addDancer.
    */
   SkinnedMesh[] dancerTemplates = new SkinnedMesh[]{null, null, null, null, null, null};
   private SkinnedMesh[] dancerCopies = new SkinnedMesh[]{null, null, null, null};
   Object3D[] loadedObjects = null;
   private Image2D[] textures = new Image2D[]{null, null};
   Light spotLight = null;
   Light ambientLight = null;
   /**
    * x, y, z triples for four slots; y is the resting height advance lowers each dancer to.
    */
   private float[] dancerSlots = new float[]{1.2F, -1.3F, 2.4F, -1.2F, -1.3F, 2.4F, -1.2F, -1.3F, 0.0F, 1.2F, -1.3F, 0.0F};
   /**
    * Scratch array for getTranslation results, shared by advance, stepWalk and updateMotion.
    */
   private float[] tempPosition = new float[]{0.0F, 0.0F, 0.0F};
   /**
    * Id of the club resource currently built, -1 before the first setup; a match lets setup reuse
    * the world.
    */
   int loadedResource = -1;
   /**
    * Target for the club-only pass in render.
    */
   Image2D offscreenTarget = null;
   Background background = null;
   /**
    * 0 means stepWalk is idle, 1 that its walk-off is in progress.
    */
   private int phase = 0;
   private float phaseTime = 0.0F;

   /**
    * Resets the camera and cut timing for a mode, then either reuses the world already built for
    * the same club resource or rebuilds it from resource blocks.
    */
   public final void setup(FontRenderer renderer, int mode, int flags) {
      this.ready = false;
      this.renderer = renderer;
      this.flags = flags;
      this.mode = mode;
      this.dancerCount = 0;
      this.elapsed = 0;
      this.speed = 1;
      this.direction = -1;
      this.currentDancer = 0;
      this.tempo = 7;
      // Delay counts down by advance steps, so tempo 7 gives 7000 step units before the first
      // automatic cut.
      this.delay = this.tempo * 1000;
      this.orientationDirty = true;
      this.redrawPending = true;
      int resourceId = -1;
      // Modes outside these nine cases leave resourceId at -1.
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         resourceId = 1193;
         break;
      case 3:
      case 5:
      case 6:
         resourceId = 1194;
         break;
      case 4:
      case 7:
      case 8:
         resourceId = 1195;
      }

      // Same club already built: only the camera motion and detail level are reset, keeping world
      // and dancer templates.
      if (resourceId == this.loadedResource && this.world != null) {
         this.updateMotion(1);
         this.applyLevel(0);
      } else {
         // Drop every reference to the old scene before building a new one.
         this.world = null;
         this.clubGroup = null;
         this.dancerGroup = null;
         this.spotLight = null;
         this.ambientLight = null;
         this.loadedObjects = null;
         this.camera = null;
         this.spotLight = null;
         this.ambientLight = null;
         this.position = null;
         this.target = null;
         this.velocity = null;
         this.heading = null;
         this.normal = null;
         this.initialTransform = null;
         this.scratchTransform = null;
         this.sceneTransform = null;
         String stage = "Unspecified";
         this.clubGroup = new Group();
         this.dancerGroup = new Group();
         // Sized for the largest texture decodeTexture returns: 256 * 256 * 3 = 196608 RGB bytes
         // and 256 * 256 * 4 = 262144 RGBA bytes.
         byte[] rgb = new byte[196608];
         byte[] rgba = new byte[262144];
         int textureSize = 0;
         this.position = new Vector3(-15000, 220, 36000);
         this.target = new Vector3(0, 200, 0);
         this.heading = new Vector3(0, 4096, 0);
         this.normal = new Vector3(0, 0, -4096);
         this.velocity = new Vector3(0, 0, 0);
         this.initialTransform = new Transform();
         this.scratchTransform = new Transform();
         this.sceneTransform = new Transform();
         this.initialTransform.setIdentity();
         this.scratchTransform.setIdentity();
         this.sceneTransform.setIdentity();
         this.sceneTransform.set(this.scratchTransform);
         // Identity times identity, so sceneTransform also stays the identity.
         this.sceneTransform.postMultiply(this.initialTransform);

         try {
            // stage names the step in progress, so the catch below can report where loading
            // stopped.
            stage = "Loading club resource!";
            this.renderer.loadBlock(resourceId, null, true);
            // loadBlock leaves the block bytes in renderer.data, which Loader.load parses as M3G
            // data.
            this.loadedObjects = Loader.load(this.renderer.data, 0);
            // Only the World root is kept; the rest of the loaded array is released.
            this.world = findWorld(this.loadedObjects);
            this.loadedObjects = null;
            stage = "Image substitution!";
            this.renderer.loadBlock(1192, null, true);
            textureSize = decodeTexture(this.renderer.data, rgb, rgba);
            this.renderer.data = null;
            // Formats 99 and 100 are Image2D.RGB and Image2D.RGBA, matching the 3- and 4-byte
            // pixels decodeTexture writes.
            this.textures[0] = new Image2D(99, textureSize, textureSize, rgb);
            this.textures[1] = new Image2D(100, textureSize, textureSize, rgba);
            // Texture index 1 in the club maps to textures[0] and index 2 to textures[1].
            setTextures(this.world, this.textures);
            this.textures[0] = null;
            this.textures[1] = null;
            stage = "Killing lights!";
            // removeLights only checks the world's direct children.
            removeLights(this.world);
            stage = "Separating club out!";
            // Every child of the world, its loaded camera included, goes under clubGroup so a
            // single flag can switch the whole club on or off.
            moveChildren(this.world, this.clubGroup);
            this.world.addChild(this.clubGroup);
            this.spotLight = new Light();
            // Mode 129 is Light.DIRECTIONAL and 128 is Light.AMBIENT; an orientation angle of 0
            // leaves the light along its default -Z.
            this.spotLight.setMode(129);
            this.spotLight.setIntensity(3.0F);
            this.spotLight.setOrientation(0.0F, 0.0F, 0.2F, -1.0F);
            this.ambientLight = new Light();
            this.ambientLight.setMode(128);
            this.ambientLight.setIntensity(0.5F);
            this.dancerGroup.addChild(this.spotLight);
            this.dancerGroup.addChild(this.ambientLight);
            this.world.addChild(this.dancerGroup);
            // Dancer templates are loaded only on the first build and survive later club rebuilds.
            if (this.loadedResource == -1) {
               stage = "Dancer Image substitution!";
               this.renderer.loadBlock(1191, null, true);
               textureSize = decodeTexture(this.renderer.data, rgb, rgba);
               this.renderer.data = null;
               this.textures[0] = new Image2D(99, textureSize, textureSize, rgb);
               stage = "Loading dancer resource!";
               // Position i in these arrays is the type number addDancer takes.
               int[] dancerIds = new int[]{1189, 1187, 1185, 1186, 1188, 1190};
               float[] dancerScales = new float[]{0.6818182F, 0.09090909F, 0.095454544F, 0.09090909F, 0.25F, 0.09090909F};

               for(int i = 0; i < 6; ++i) {
                  this.renderer.loadBlock(dancerIds[i], null, true);
                  Object3D[] objects = Loader.load(this.renderer.data, 0);
                  this.renderer.data = null;
                  World dancerWorld = findWorld(objects);
                  // Every textured mesh of each dancer model gets the one RGB image decoded from
                  // block 1191.
                  setTexture(dancerWorld, this.textures[0]);
                  stage = "Dancer's mesh not found!";
                  SkinnedMesh[] found = new SkinnedMesh[]{null};
                  // If the model has no SkinnedMesh, found[0] stays null, the next line throws,
                  // and the catch prints this stage.
                  this.findSkinnedMesh(dancerWorld, found);
                  this.dancerTemplates[i] = found[0];
                  Appearance appearance = this.dancerTemplates[i].getAppearance(0);
                  // 63 is the highest M3G layer, so dancer meshes are drawn after those on lower
                  // layers.
                  appearance.setLayer(63);
                  this.dancerTemplates[i].setScale(dancerScales[i], dancerScales[i], dancerScales[i]);
                  if (dancerIds[i] == 1189) {
                     this.dancerTemplates[i].translate(0.0F, 0.0F, 1.2F);
                  }

                  if (dancerIds[i] == 1188) {
                     this.dancerTemplates[i].translate(0.0F, 0.0F, 0.5F);
                  }

                  if (dancerIds[i] == 1188) {
                     // Negating the Z scale and then turning 180 degrees about Y negates X and
                     // leaves Z, mirroring this model left to right.
                     this.dancerTemplates[i].setScale(dancerScales[i], dancerScales[i], -dancerScales[i]);
                     this.dancerTemplates[i].preRotate(180.0F, 0.0F, 1.0F, 0.0F);
                  }
               }

               this.textures[0] = null;
            }
         } catch (Exception e) {
            // Any failure only prints the last stage; setup still goes on to build the camera.
            System.out.println("ERROR: " + stage);
         }

         this.camera = new Camera();
         // Aspect ratio comes from the renderer's screen size; the view spans depths 0.01 to 100.
         this.camera.setPerspective(55.0F, (float)this.renderer.width / (float)this.renderer.height, 0.01F, 100.0F);
         this.world.addChild(this.camera);
         this.world.setActiveCamera(this.camera);
         // redrawPending is true here, so this call writes the first camera pose.
         this.updateMotion(1);
         this.applyLevel(0);
         this.world.setBackground(this.background);
         // Recorded last, so the next setup with this id takes the reuse branch.
         this.loadedResource = resourceId;
      }
   }

   /**
    * Returns the first World in the array, or null when none is present.
    */
   private static World findWorld(Object3D[] objects) {
      int i = 0;

      while(i < objects.length) {
         if (objects[i] instanceof World) {
            return (World)objects[i];
         }

         ++i;
      }

      return null;
   }

   // Converts an 8-bit palettized bitmap into RGB and RGBA pixels; magenta is the transparent colour.
   private static int decodeTexture(byte[] bitmap, byte[] rgb, byte[] rgba) {
      // Reads a BMP: width and height low bytes sit at 18-19 and 22-23, the pixel data offset at
      // 10-13 (little-endian), and the 4-byte BGR palette at 54.
      int rgbIndex = 0;
      int rgbaIndex = 0;
      int size;
      // Only an exact 256 by 256 image is recognised; anything else is treated as 128 by 128. rgb
      // and rgba must hold size * size * 3 and size * size * 4 bytes.
      if (bitmap[18] == 0 && bitmap[22] == 0 && bitmap[19] == 1 && bitmap[23] == 1) {
         size = 256;
      } else {
         size = 128;
      }

      int pixelOffset = ((bitmap[13] & 255) << 24) + ((bitmap[12] & 255) << 16) + ((bitmap[11] & 255) << 8) + ((bitmap[10] & 255) << 0);

      // Rows are stored bottom-up
      for(int row = size - 1; row >= 0; --row) {
         for(int column = 0; column < size; ++column) {
            // Palette entry n starts at 54 + 4n; for n = 5 that is 74, giving blue at 74, green at
            // 75 and red at 76.
            int paletteIndex = (bitmap[row * size + column + pixelOffset] & 255) << 2;
            paletteIndex += 54;
            byte blue = bitmap[paletteIndex++];
            byte green = bitmap[paletteIndex++];
            byte red = bitmap[paletteIndex + 0];
            byte alpha;
            // Bytes are signed, so -1 is 0xFF; pure magenta gets alpha 0 and every other colour
            // alpha 0xFF.
            if (red == -1 && green == 0 && blue == -1) {
               alpha = 0;
            } else {
               alpha = -1;
            }

            if (alpha != 0) {
               rgb[rgbIndex++] = red;
               rgb[rgbIndex++] = green;
               rgb[rgbIndex++] = blue;
               rgba[rgbaIndex++] = red;
               rgba[rgbaIndex++] = green;
               rgba[rgbaIndex++] = blue;
            } else {
               // Transparent pixels are stored black in both outputs.
               rgb[rgbIndex++] = 0;
               rgb[rgbIndex++] = 0;
               rgb[rgbIndex++] = 0;
               rgba[rgbaIndex++] = 0;
               rgba[rgbaIndex++] = 0;
               rgba[rgbaIndex++] = 0;
            }

            rgba[rgbaIndex++] = alpha;
         }
      }

      return size;
   }

   // The integer part of a mesh's depth offset selects the texture, the first decimal its detail level.
   private void setTextures(Group group, Image2D[] images) {
      int index = group.getChildCount();

      while(index-- != 0) {
         Node child;
         if ((child = group.getChild(index)) instanceof Group) {
            this.setTextures((Group)child, images);
         } else if (child instanceof Mesh) {
            Mesh mesh = (Mesh)child;
            Appearance appearance;
            PolygonMode polygonMode;
            (polygonMode = (appearance = mesh.getAppearance(0)).getPolygonMode()).setPerspectiveCorrectionEnable(true);
            CompositingMode compositingMode;
            float depthOffsetUnits;
            int textureIndex = (int)(depthOffsetUnits = (compositingMode = appearance.getCompositingMode()).getDepthOffsetUnits());
            mesh.setUserID((int)((depthOffsetUnits - textureIndex) * 10.0F));
            Texture2D texture;
            if (textureIndex != 0 && (texture = appearance.getTexture(0)) != null) {
               texture.setImage(images[textureIndex - 1]);
            }
         }
      }

   }

   /**
    * Recursively gives every textured mesh in the tree the same image, looking only at appearance
    * 0.
    */
   private void setTexture(Group group, Image2D image) {
      int index = group.getChildCount();

      while(index-- != 0) {
         Node child;
         if ((child = group.getChild(index)) instanceof Group) {
            this.setTexture((Group)child, image);
         } else {
            Texture2D texture;
            if (child instanceof Mesh && (texture = ((Mesh)child).getAppearance(0).getTexture(0)) != null) {
               texture.setImage(image);
            }
         }
      }

   }

   /**
    * A mesh stays rendered only when its user ID (the detail level from setTextures) is at most
    * level; with level 0 a mesh of ID 5 is hidden.
    */
   private void updateVisibility(Group group, int level) {
      int index = group.getChildCount();

      while(index-- != 0) {
         Node child;
         if ((child = group.getChild(index)) instanceof Group) {
            updateVisibility((Group)child, level);
         } else if (child instanceof Mesh) {
            Mesh mesh = (Mesh)child;
            mesh.setRenderingEnable(mesh.getUserID() <= level);
         }
      }

   }

   /**
    * Always takes child 0 until none remain, keeping the order; the child must leave source first
    * because a node has a single parent.
    */
   private static void moveChildren(Group source, Group destination) {
      while(source.getChildCount() != 0) {
         Node child = source.getChild(0);
         source.removeChild(child);
         destination.addChild(child);
      }

   }

   /**
    * After each removal the scan restarts from the new end, so index stays valid. Nested groups
    * are not searched.
    */
   private static void removeLights(Group group) {
      int index = group.getChildCount();

      while(index-- != 0) {
         Node child;
         if ((child = group.getChild(index)) instanceof Light) {
            group.removeChild(child);
            index = group.getChildCount();
         }
      }

   }

   /**
    * Depth-first and backwards through children; break ends only the current group's loop, so a
    * later find overwrites result[0] and the last one reached wins. result[0] is left unchanged
    * when none is found.
    */
   private void findSkinnedMesh(Group group, SkinnedMesh[] result) {
      int index = group.getChildCount();

      while(index-- != 0) {
         Node child;
         if ((child = group.getChild(index)) instanceof Group) {
            this.findSkinnedMesh((Group)child, result);
         } else if (child instanceof SkinnedMesh) {
            result[0] = (SkinnedMesh)child;
            break;
         }
      }

   }

   /**
    * Clearing ready makes render skip drawing until the next advance.
    */
   public final void stop() {
      this.ready = false;
      this.removeDancers();
      this.textures[0] = null;
      this.textures[1] = null;
      System.gc();
   }

   /**
    * Adds step to the clock, moves the camera, then animates club and dancers; render draws
    * nothing until this has run once.
    */
   public final void advance(int step) {
      this.speed = step;
      this.elapsed += step;
      this.updateMotion(step);
      boolean alwaysAnimate = this.mode == 9 || this.mode == 10;
      // The club animation is frozen at time 0 while the floor is empty, except in modes 9 and 10.
      int animationTime = alwaysAnimate || this.dancerCount > 0 ? this.elapsed : 0;
      this.clubGroup.animate(animationTime);

      for(int i = 0; i < this.dancerCount; ++i) {
         // Dancers drop in from above until they reach their slot height
         float floorY = this.dancerSlots[i * 3 + 1];
         this.dancerNodes[i].getTranslation(this.tempPosition);
         if (this.tempPosition[1] > floorY) {
            // Drops 0.016 units per step unit; from the 8-unit start height, a step of 50 lands
            // after 10 calls.
            this.dancerNodes[i].translate(0.0F, -step * (4 * 0.004F), 0.0F);
            this.dancerNodes[i].getTranslation(this.tempPosition);
            if (this.tempPosition[1] < floorY) {
               this.dancerNodes[i].setTranslation(this.tempPosition[0], floorY, this.tempPosition[2]);
            }
         }

         // Each dancer is offset by 1000 time units so they are out of step with one another.
         this.dancerCopies[i].animate(animationTime + i * 1000);
      }

      this.ready = true;
   }

   public final void render(FontRenderer screen) {
      if (this.ready) {
         this.frameStart = (int)System.currentTimeMillis();

         try {
            Graphics3D g3d = Graphics3D.getInstance();
            if (this.redrawPending) {
               // Redraw the club alone into the offscreen image, then leave only the dancers enabled
               this.redrawPending = false;
               // Hint 2 is Graphics3D.ANTIALIAS. After this pass clubGroup stays disabled, so
               // normal frames draw only dancerGroup until the next camera cut sets
               // redrawPending again.
               g3d.bindTarget(this.offscreenTarget, true, 2);
               g3d.setViewport(0, 0, screen.width, screen.height);
               this.dancerGroup.setRenderingEnable(false);
               this.clubGroup.setRenderingEnable(true);
               g3d.render(this.world);
               g3d.setViewport(0, 0, screen.width, screen.height);
               this.clubGroup.setRenderingEnable(false);
               this.dancerGroup.setRenderingEnable(true);
               g3d.releaseTarget();
            }

            // The screen pass uses no hints; with the club disabled after a cut pass, it draws the
            // dancer group.
            g3d.bindTarget(screen.platform.g, true, 0);
            g3d.setViewport(0, 0, screen.width, screen.height);
            g3d.render(this.world);
            g3d.setViewport(0, 0, screen.width, screen.height);
            g3d.releaseTarget();
         } catch (Exception e) {
            System.out.println("ERROR: Rendering!");
         }

         // Elapsed wall-clock milliseconds for this frame, error paths included.
         this.frameEnd = (int)System.currentTimeMillis();
         this.frameTime = this.frameEnd - this.frameStart;
         this.totalRenderTime += this.frameTime;
         ++this.frameCount;
      }
   }

   public final void applyLevel(int level) {
      updateVisibility(this.clubGroup, level);
   }

   /**
    * Fills the next slot with a copy of template type (clamped to at most 5), faces it, and starts
    * it 8 units above its slot so advance can drop it in.
    */
   public final void addDancer(int type) {
      int slotIndex = this.dancerCount * 3;
      // The base facing steps by 90 degrees per slot: 45, -45, -135, -225.
      int baseAngle = 45 - this.dancerCount * 90;
      if (type > 5) {
         type = 5;
      }

      int rotation;
      switch(type) {
      case 2:
         // Type 2 faces about 90 degrees past the slot base, within 40 degrees.
         rotation = baseAngle + (this.renderer.randomInRange(-40, 40) + 90);
         break;
      case 4:
         rotation = baseAngle + (this.renderer.randomInRange(-2, 2) + this.renderer.randomBelow(1) * 190 + (this.dancerCount & 1) * 90);
         break;
      default:
         // Other types get a random value below 4096, used as degrees by setOrientation.
         rotation = this.renderer.randomBelow(4096);
      }

      this.dancerCopies[this.dancerCount] = (SkinnedMesh)this.dancerTemplates[type].duplicate();
      this.dancerNodes[this.dancerCount] = new Group();
      this.dancerNodes[this.dancerCount].addChild(this.dancerCopies[this.dancerCount]);
      // Second dancer example: slot 1 is (-1.2, -1.3, 2.4), so it starts at y = -1.3 + 2000 *
      // 0.004 = 6.7.
      this.dancerNodes[this.dancerCount].setTranslation(this.dancerSlots[slotIndex++], this.dancerSlots[slotIndex++] + 2000 * 0.004F, this.dancerSlots[slotIndex]);
      this.dancerNodes[this.dancerCount].setOrientation(rotation, 0.0F, 1.0F, 0.0F);
      this.dancerGroup.addChild(this.dancerNodes[this.dancerCount]);
      ++this.dancerCount;
      // A short countdown, so the camera cuts soon after a dancer arrives.
      this.delay = 750;
   }

   /**
    * Runs one frame of the dancers' walk-off and returns true when it is over, resetting phase so
    * the next call starts anew.
    */
   final boolean stepWalk() {
      switch(this.phase) {
      case 1:
         break;
      default:
         phaseTime = 0.0F;
         phase = 1;
      }
      
      Vector3 outward = new Vector3();
      // With speed 1 this grows 0.0025 per call, so the walk lasts 400 calls; squaring it makes
      // the dancers accelerate.
      phaseTime += speed * 0.0025F;
      float easing = phaseTime * phaseTime;
      boolean done;
      if (phaseTime > 1.0F) {
         removeDancers();
         done = true;
      } else if (dancerCount == 0) {
         done = true;
      } else {
         // Move each dancer away from the centre, accelerating over time
         for(int i = 0; i < 4; ++i) {
            if (dancerCopies[i] != null) {
               dancerCopies[i].getTranslation(tempPosition);
               // The direction comes from each copy's own x and z translation inside its slot
               // node.
               outward.set(tempPosition[0], 0.0F, tempPosition[2]);
               outward.normalize();
               dancerCopies[i].translate(outward.x * (200.0F * 0.004F) * easing, 0.0F, outward.z * (200.0F * 0.004F) * easing);
            }
         }

         done = false;
      }

      if (done) {
         phase = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Empties the slots from the last down, detaching each copy from its node and each node from
    * dancerGroup.
    */
   private boolean removeDancers() {
      while(this.dancerCount != 0) {
         --this.dancerCount;
         this.dancerGroup.removeChild(this.dancerNodes[this.dancerCount]);
         this.dancerNodes[this.dancerCount].removeChild(this.dancerCopies[this.dancerCount]);
         this.dancerCopies[this.dancerCount] = null;
         this.dancerNodes[this.dancerCount] = null;
      }

      return true;
   }

   /**
    * Moves the camera for one step: key-driven approach, retreat and side drift, automatic cuts
    * between dancers, and, when needed, a new orientation.
    */
   private void updateMotion(int step) {
      float time = step / 1700.0F;
      float range = time * 0.004F * 4000.0F;
      // moveSpeed is step * 16 / 17000, so a step of 1700 moves 1.6 units.
      float moveSpeed = range / 10.0F;
      // 10880 is bits 128, 512, 2048 and 8192; holding any movement bit speeds the camera fourfold
      // and postpones the next automatic cut.
      if ((this.renderer.heldKeys & (this.flags & 10880)) != 0) {
         moveSpeed *= 4.0F;
         this.delay = this.tempo * 1000;
      }

      boolean hasDancers = this.dancerCount > 0;
      boolean reversed = false;
      if (this.dancerCount > 0) {
         this.delay = FontRenderer.max(this.delay - step, 0);
         // A press of bit 1024 or an expired countdown triggers a cut.
         if ((this.renderer.pressedKeys & (this.flags & 1024)) != 0 || this.delay == 0) {
            // Cut to a new camera position looking at the next dancer
            this.redrawPending = true;
            this.currentDancer = (byte)(this.currentDancer + 1);
            if (this.currentDancer >= this.dancerCount) {
               this.currentDancer = 0;
            }

            this.direction = -this.direction;
            this.delay = this.tempo * 1000;
            this.renderer.randomBelow(10);
            this.dancerNodes[this.currentDancer].getTranslation(this.tempPosition);
            // The camera now aims at the chosen dancer's x and z at a height of 0.8.
            this.target.set(this.tempPosition[0], 200 * 0.004F, this.tempPosition[2]);
            this.velocity.x = this.position.x - this.target.x;
            // velocity points from the target back toward the camera, with a random height of 0 to
            // 1.4 units.
            this.velocity.y = this.renderer.randomInRange(0, 350) * 0.004F - this.target.y;
            this.velocity.z = this.position.z - this.target.z;
            this.velocity.normalize();

            int attempts = 10;
            float reach;
            do {
               // Places the camera 2.4 to 6 units from the target, retrying up to 10 times while
               // it sits below 0.2 units.
               reach = this.renderer.randomInRange(600, 1500) * 0.004F;
               this.position.x = this.target.x + this.velocity.x * reach;
               this.position.y = this.target.y + this.velocity.y * reach;
               this.position.z = this.target.z + this.velocity.z * reach;
            } while(this.position.y < 50 * 0.004F && --attempts != 0);

            // If the sign test on normal fails or all 10 tries stay too low, the camera goes
            // straight along +Z from the target at the last chosen reach.
            if (this.normal.dot(this.velocity) > 0.0F || attempts == 0) {
               this.position.x = this.target.x;
               this.position.y = this.target.y;
               this.position.z = this.target.z + reach;
            }
         }
      }

      this.velocity.x = this.target.x - this.position.x;
      this.velocity.y = this.target.y - this.position.y;
      this.velocity.z = this.target.z - this.position.z;
      // Distance to the target is taken before normalizing, for the approach and retreat limits
      // below.
      double distance = Math.sqrt((double)(this.velocity.x * this.velocity.x) + this.velocity.y * this.velocity.y + this.velocity.z * this.velocity.z);
      this.velocity.normalize();
      // A negative sign against normal flips and doubles the drift, and keeps the keys from
      // overriding the flipped direction this step.
      if (this.normal.dot(this.velocity) < 0.0F) {
         this.direction = -this.direction;
         moveSpeed *= 2.0F;
         reversed = true;
      }

      // heading is rebuilt from the up axis and the view direction to give the sideways drift
      // direction.
      this.heading.set(0.0F, 1.0F, 0.0F);
      this.heading.cross(this.velocity);
      this.heading.normalize();
      // Bit 128 approaches until the camera is 2.4 units away. Bit 8192 backs off while the
      // distance is below 8 units.
      if ((this.renderer.heldKeys & (this.flags & 128)) != 0 && distance > 600.0F * 0.004F) {
         this.position.x += moveSpeed * this.velocity.x;
         this.position.y += moveSpeed * this.velocity.y;
         this.position.z += moveSpeed * this.velocity.z;
         this.orientationDirty = true;
      } else if ((this.renderer.heldKeys & (this.flags & 8192)) != 0 && distance < 2000.0F * 0.004F) {
         this.position.x += -moveSpeed * this.velocity.x;
         this.position.y += -moveSpeed * this.velocity.y;
         this.position.z += -moveSpeed * this.velocity.z;
         this.orientationDirty = true;
      }

      // 2560 is bits 512 and 2048; while dancers exist the camera drifts sideways without input.
      if ((this.renderer.heldKeys & (this.flags & 2560)) != 0 || hasDancers) {
         if (!reversed) {
            if ((this.renderer.heldKeys & (this.flags & 512)) != 0) {
               this.direction = 1;
            } else if ((this.renderer.heldKeys & (this.flags & 2048)) != 0) {
               this.direction = -1;
            }
         }

         float sideStep = moveSpeed * this.direction;
         this.position.x += sideStep * this.heading.x;
         this.position.y += sideStep * this.heading.y;
         this.position.z += sideStep * this.heading.z;
         this.orientationDirty = true;
      }

      // Builds a rotation axis from the view direction and a rotation angle in degrees from
      // heading against -Z.
      if (this.orientationDirty) {
         this.velocity.x = this.target.x - this.position.x;
         this.velocity.y = this.target.y - this.position.y;
         this.velocity.z = this.target.z - this.position.z;
         this.velocity.normalize();
         Vector3 axis = new Vector3(0.0F, -1.0F, 0.0F);
         axis.cross(this.velocity);
         axis.normalize();
         axis.cross(this.velocity);
         axis.normalize();
         this.heading.set(axis.x, axis.y, axis.z);
         this.heading.cross(this.velocity);
         this.heading.normalize();
         this.angle = this.heading.dot(new Vector3(0.0F, 0.0F, -1.0F));
         // Arc cosine of the dot product, built from an arcsine via an arctangent approximation
         double cosine = this.angle;
         double arcSine;
         if (!(cosine < -1.0) && !(cosine > 1.0)) {
            if (cosine == -1.0) {
               arcSine = -1.5707963267948966;
            } else if (cosine == 1.0) {
               arcSine = 1.5707963267948966;
            } else {
               // x / sqrt(1 - x * x) turns the arcsine into an arctangent; a value of exactly plus
               // or minus 1 is handled above to avoid dividing by zero.
               double tangent = cosine / Math.sqrt(1.0 - cosine * cosine);
               boolean negative = false;
               int reductions = 0;
               boolean inverted = false;
               if (tangent < 0.0) {
                  tangent = -tangent;
                  negative = true;
               }

               // Values above 1 use atan(t) = pi/2 - atan(1/t), so the series only sees 0..1.
               if (tangent > 1.0) {
                  tangent = 1.0 / tangent;
                  inverted = true;
               }

               double numerator;
               // While t exceeds pi/12, each pass applies atan(t) = pi/6 + atan((t*sqrt3 - 1)/(t +
               // sqrt3)), counting the pi/6 terms added back below.
               for(; tangent > 0.2617993877991494; tangent = numerator * (1.0 / (tangent + 1.7320508075688772))) {
                  ++reductions;
                  numerator = tangent * 1.7320508075688772 - 1.0;
               }

               double squared = tangent * tangent;
               // Rational fit for atan on the reduced range, multiplied by t next.
               arcSine = 0.55913709 / (squared + 1.4087812) + 0.60310579 - squared * 0.05160454;
               arcSine *= tangent;

               for(; reductions > 0; --reductions) {
                  arcSine += 0.5235987755982988;
               }

               if (inverted) {
                  arcSine = 1.5707963267948966 - arcSine;
               }

               if (negative) {
                  arcSine = -arcSine;
               }
            }
         } else {
            // Input outside -1..1 yields NaN.
            arcSine = Double.NaN;
         }

         // Turns the arcsine into an arccosine; for angle 0 the arcsine is 0, giving pi/2.
         double result = arcSine == Double.NaN ? arcSine : 1.5707963267948966 - arcSine;
         this.angle = (float)result * 57.295776F;
         // Radians to degrees, minus 90: the pi/2 example becomes 90 degrees and then 0.
         this.angle -= 90.0F;
         // The camera pose is written only while redrawPending is set, so the camera moves
         // only together with a fresh offscreen club render; otherwise the club image would no
         // longer match the view.
         if (this.redrawPending) {
            this.camera.setOrientation(this.angle, axis.x, axis.y, axis.z);
            this.camera.setTranslation(this.position.x, this.position.y, this.position.z);
         }

      }
   }
}
