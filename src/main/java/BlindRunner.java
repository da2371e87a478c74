/*
 * Runs a four-player top-down race in Processing, where the arena stays dark except where
 * something reveals it. Each frame, draw() polls the joysticks and hands a dt to Game, which
 * forwards it to one GameState: splash, match or game over. In a match, Box2D steps first, then
 * players turn stick input into forces, dashes and sonar waves, keys are collected, and portals
 * end the match. Drawing renders the map into an offscreen buffer, paints the revealed areas white
 * in an occlusion buffer, and copies that into the map's alpha. The entity lists and box2d are
 * sketch fields shared by every inner class, so initPhysics must run before any Map or Player is
 * built.
 */
import java.util.ArrayList;

import org.gamecontrolplus.ControlButton;
import org.gamecontrolplus.ControlDevice;
import org.gamecontrolplus.ControlIO;
import org.gamecontrolplus.ControlSlider;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.FrictionJointDef;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;
import processing.sound.AudioDevice;
import processing.sound.SoundFile;

import shiffman.box2d.Box2DProcessing;

/**
 * Inner classes are non-static, so they read sketch fields and call Processing methods such as
 * loadImage and random directly.
 */
public class BlindRunner extends PApplet {

	/**
	 * Estructura general.
	 * 
	 * Clase Game -Mantiene un GameState actual, y lo inicializa, actualiza o
	 * dibuja según se lo pidan. Se usa para que cada parte del juego sea
	 * independiente: menú, partida, etc.
	 * 
	 * Clase GameState -Funciones init/update/draw/end -Son las distintas
	 * partes del juego.
	 * 
	 */

	Game game;

	/// Operativa de juego!! ///
	Map map;
	/**
	 * Recreated in GS_Game.init for each match; a player's sonar field points at its wave here
	 * until the wave finishes.
	 */
	ArrayList<SonarWave> waves;
	ArrayList<Player> players;
	/**
	 * Filled by KeySpawner.spawn rather than by GS_Game, so it must exist before any spawnKey
	 * call.
	 */
	ArrayList<Key> keys;
	ArrayList<Portal> portals;

	/// Audio ///
	AudioDevice audioServer;

	SoundFile dashSFX;
	SoundFile sonarSFX;
	SoundFile stunSFX;
	SoundFile pickupSFX;

	/**
	 * Indexed by player id, in the same order as PLAYER_INITIAL.
	 */
	ArrayList<SoundFile> winSFX;

	public void settings() {
		// P2D is an OpenGL renderer, which the cast to PGraphicsOpenGL in draw() needs.
		size(768, 768, P2D);
	}

	public void setup() {
		// Audio and joysticks are set up before the first state, since GS_Splash.update reads
		// joysticks on its first frame.
		initAudio();
		initJoystick();

		game = new Game();
		game.setState(new GS_Splash());
	}

	public void draw() {
		((PGraphicsOpenGL) g).textureSampling(2);

		// Input is polled before the state update, so every update in the frame sees the same
		// button and axis values.
		updateJoysticks();

		// frameRate is Processing's running average, so dt is smoothed; at 60 fps it is about
		// 0.0167 s.
		float dt = 1.0f / frameRate;
		game.update(dt);
		game.draw();
	}

	/**
	 * Keeps target's RGB and replaces its alpha with the lowest (blue) byte of each mask pixel.
	 * Both images are indexed with target's pixel count, so they must be the same size; here both
	 * are MAP_SPRITE_SIZE square.
	 */
	public void mask(PImage target, PImage mask) {
		mask.loadPixels();
		target.loadPixels();

		for (int i = 0; i < target.pixels.length; i++) {
			// A white mask pixel (0xFFFFFFFF) gives alpha 0xFF and a black one gives alpha 0, so
			// the target pixel disappears.
			target.pixels[i] = ((mask.pixels[i] & 0xFF) << 24) | (target.pixels[i] & 0x00FFFFFF);
		}

		target.updatePixels();
	}

	/**
	 * A frame loop of images named prefix0.png, prefix1.png and so on, stepped by a countdown
	 * timer.
	 */
	class Animation {

		ArrayList<PImage> frames;
		int currentFrame;
		float currentTime;
		float frameTime;
		int width;
		int height;
		int scale;

		/**
		 * amount must be at least 1, because the size is read from frame 0. width and height stay
		 * unscaled even after scale() is called.
		 */
		Animation(float frameTime, String preffix, int amount) {
			frames = new ArrayList<PImage>();

			for (int f = 0; f < amount; ++f)
				frames.add(loadImage(preffix + f + ".png"));

			width = frames.get(0).width;
			height = frames.get(0).height;
			currentFrame = 0;
			currentTime = 0.0f;
			this.frameTime = frameTime;
			scale = 1;
		}

		public void scale(int scale) {
			this.scale = scale;
		}

		/**
		 * Copies only the timing fields, so two animations with the same frame count can stay in
		 * step.
		 */
		public void copyState(Animation other) {
			currentTime = other.currentTime;
			currentFrame = other.currentFrame;
		}

		/**
		 * Counts down, and the while loop can advance several frames on a long dt. With frameTime
		 * 0.1, currentTime 0.05 and dt 0.27, it goes -0.22, -0.12, -0.02, 0.08, advancing 3
		 * frames. Because currentTime starts at 0, the first update moves straight past frame 0.
		 * frameTime must be positive for the loop to end.
		 */
		public void update(float dt) {
			currentTime -= dt;
			while (currentTime < 0.0f) {
				currentTime += frameTime;
				currentFrame = (currentFrame + 1) % frames.size();
			}
		}

		public void draw(PGraphics buffer, float x, float y) {
			PImage frame = frames.get(currentFrame);

			// Sets CENTER on the buffer itself, and that mode stays in effect for later image
			// calls on the same buffer.
			buffer.imageMode(CENTER);
			buffer.image(frame, x, y, frame.width * scale, frame.height * scale);
		}
	}

	/////////////////////////////////////
	// Audio ////////////////////////////
	/////////////////////////////////////

	public void initAudio() {
		// The audio device runs at a 44100 Hz sample rate with a 128-sample buffer.
		audioServer = new AudioDevice(this, 44100, 128);

		dashSFX = new SoundFile(this, "sfx/dash.wav");
		sonarSFX = new SoundFile(this, "sfx/sonar.wav");
		stunSFX = new SoundFile(this, "sfx/stun.wav");
		pickupSFX = new SoundFile(this, "sfx/pickup.wav");

		winSFX = new ArrayList<SoundFile>();
		// Loads four win sounds, one for each player initial.
		for (int i = 0; i < 4; i++)
			winSFX.add(new SoundFile(this, "sfx/win_" + PLAYER_INITIAL[i] + ".wav"));

	}

	/////////////////////////////////////
	// Game /////////////////////////////
	/////////////////////////////////////

	class GS_Game extends GameState {

		GS_Game() {
			super();
		}

		@Override
		public void init() {
			// A new Box2D world is created for every match, and it must exist before Map and
			// Player create their bodies in it.
			initPhysics();

			map = new Map("mapa_final_colisiones.png", "mapa_final.png");

			waves = new ArrayList<SonarWave>();

			players = new ArrayList<Player>();

			// Spawn players at their correct places.
			players.add(new Player(0, new PVector(28, 30)));
			// width and height are 768, the same as MAP_SPRITE_SIZE, so screen coordinates match
			// map pixels. The ids are not in corner order: 0 top-left, 2 top-right, 3 bottom-left,
			// 1 bottom-right.
			players.add(new Player(2, new PVector(width - 28, 30)));
			players.add(new Player(3, new PVector(28, height - 30)));
			players.add(new Player(1, new PVector(width - 28, height - 30)));

			keys = new ArrayList<Key>();

			// Each call retries random spawners until it finds a free one, so the collision image
			// needs at least four blue pixels or init never returns.
			map.spawnKey(0);
			map.spawnKey(1);
			map.spawnKey(2);
			map.spawnKey(3);

			portals = new ArrayList<Portal>();

			// Each portal sits just off the centre, on the opposite side from its player's corner.
			// Player 0 starts at (28,30), and portal 0 is at (412,414).
			portals.add(new Portal(0, new PVector(width * 0.5f + 28, height * 0.5f + 30)));
			portals.add(new Portal(2, new PVector(width * 0.5f - 28, height * 0.5f + 30)));
			portals.add(new Portal(3, new PVector(width * 0.5f + 28, height * 0.5f - 30)));
			portals.add(new Portal(1, new PVector(width * 0.5f - 28, height * 0.5f - 30)));
		}

		@Override
		public void update(float dt) {
			// Physics steps first, so forces applied in Player.update take effect on the next
			// frame's step. Stuns from contacts also fire during this call.
			updatePhysics();
			updateParticles(dt);

			// Players
			for (Player p : players) p.update(dt);

			// Keys
			ArrayList<Key> collectedKeys = new ArrayList<Key>();

			for (Key k : keys) {
				k.update(dt);

				// Remove them if they have been collected
				if (k.dead) collectedKeys.add(k);
			}

			// Collected keys are gathered and removed after the loop, because removing from keys
			// while iterating over it would throw.
			keys.removeAll(collectedKeys);

			// Portals
			for (Portal p : portals) p.update(dt);

			// Waves
			ArrayList<SonarWave> finishedWaves = new ArrayList<SonarWave>();

			for (SonarWave sw : waves) {
				sw.update(dt);

				// Remove them when done
				if (sw.finished) {
					// Clearing the back-reference lets the player fire a new wave.
					sw.player.sonar = null;
					finishedWaves.add(sw);
				}
			}

			waves.removeAll(finishedWaves);
		}

		@Override
		public void draw() {
			// The order matters. The map is composed first, occlusion is built from this frame's
			// waves, particles and players, and then the mask turns every unrevealed pixel
			// transparent.
			map.draw();
			occlude(waves);
			mask(map.buffer, occlusionBuffer);

			// The black background shows through wherever the mask made the map transparent.
			background(0);
			imageMode(CORNER);

			pushMatrix();

			image(map.buffer, 0, 0);

			popMatrix();
		}

	}

	/**
	 * Seconds the game-over screen ignores input before a sonar press returns to the splash.
	 */
	final float TIME_TO_SHOW_MIN = 3.0f;

	ControlIO control;

	/**
	 * Holds at least four entries after initJoystick, so joysticks.get(id) works for player ids 0
	 * to 3.
	 */
	ArrayList<Joystick> joysticks;

	/////////////////////////////////////
	// Game over ////////////////////////
	/////////////////////////////////////

	class GS_GameOver extends GameState {

		PImage img;

		float timeToShow;

		GS_GameOver(int id) {
			super();

			// The image is chosen by the winner's initial.
			img = loadImage("splashes/end_" + PLAYER_INITIAL[id] + ".png");

			timeToShow = TIME_TO_SHOW_MIN;
		}

		@Override
		public void update(float dt) {
			// The timer clamps at zero, and no input is read until it gets there.
			timeToShow = max(timeToShow - dt, 0.0f);
			if (timeToShow > 0.0f) return;

			boolean quit = false;
			// The sonar button on any controller counts. Padding joysticks never set sonar, so it
			// stays false.
			for (Joystick j : joysticks)
				if (j.sonar) quit = true;

			if (quit) game.setState(new GS_Splash());
		}

		@Override
		public void draw() {
			image(img, 0.0f, 0.0f);
		}
	}

	/////////////////////////////////////
	// Splash ///////////////////////////
	/////////////////////////////////////

	class GS_Splash extends GameState {

		PImage img;
		Animation player;
		Animation playerKey;
		Animation key;
		Animation portal;

		float time;

		GS_Splash() {
			super();

			img = loadImage("splashes/splash.png");

			// The demo uses player 1's sprites, shown at double size.
			player = new Animation(0.1f,
					"characters/char_" + PLAYER_INITIAL[1] + "_walk/char_" + PLAYER_INITIAL[1] + "_walkside_0", 6);
			playerKey = new Animation(0.1f,
					"characters/char_" + PLAYER_INITIAL[1] + "_walk/char_" + PLAYER_INITIAL[1] + "_walkside_k_0", 6);
			key = new Animation(0.1f, "keys/key_" + PLAYER_INITIAL[1] + "_0", 8);
			portal = new Animation(0.1f, "portals/portals_" + PLAYER_INITIAL[1], 1);

			player.scale(2);
			playerKey.scale(2);
			key.scale(2);
			portal.scale(2);

			time = 0.0f;
		}

		@Override
		public void update(float dt) {
			updateParticles(dt);

			player.update(dt);
			playerKey.update(dt);
			key.update(dt);
			portal.update(dt);

			time += dt;

			// The sonar button starts a match. GS_Game builds its world in init, which setState
			// calls.
			boolean quit = false;
			for (Joystick j : joysticks)
				if (j.sonar) quit = true;

			if (quit) game.setState(new GS_Game());
		}

		@Override
		public void draw() {
			imageMode(CORNER);
			image(img, 0.0f, 0.0f);

			// Runs a 7-second loop. From 0 to 3 s the player walks from 0.3w to 0.5w toward the
			// key, and from 3 to 6 s it carries the key from 0.5w to 0.7w toward the portal. At
			// time 1.5, pX = 230.4 + 153.6 * 0.5 = 307.2.
			if (time <= 3.0f) {
				float pX = width * 0.3f + width * 0.2f * (time / 3.0f);
				key.draw(g, width * 0.5f, height * 0.65f + 8);
				player.draw(g, pX, height * 0.65f);
			}
			else if (time <= 6.0f) {
				float pX = width * 0.5f + width * 0.2f * ((time - 3.0f) / 3.0f);
				portal.draw(g, width * 0.7f, height * 0.65f + 12);
				playerKey.draw(g, pX, height * 0.65f);

				// Every tenth frame adds one wobbling particle somewhere across the portal's
				// width, rising at 100 to 200 px/s.
				if (frameCount % 10 == 0) addParticleSine(PLAYER_COLOR[1],
						width * 0.7f + random(-portal.width * 0.5f, portal.width * 0.5f), height * 0.65f + 12,
						random(12.0f) + 6.0f, random(-40.0f, 40.0f), random(-200.0f, -100.0f), 1.25f);
			}
			else if (time >= 7.0f) {
				// Between 6 and 7 s only the particles are drawn, and then the loop restarts.
				time = 0.0f;
			}

			// particles is a sketch-wide list, so particles still alive carry over between states.
			drawParticles(g);

		}

	}

	/**
	 * Default hooks do nothing, so a state overrides only what it needs.
	 */
	class GameState {
		public void init() {}

		public void update(float dt) {}

		public void draw() {}

		public void end() {}
	}

	/////////////////////////////////////
	// Juego ////////////////////////////
	/////////////////////////////////////

	class Game {
		GameState current = null;

		/**
		 * The outgoing state's end runs before the new state's init, and init runs here rather
		 * than in the constructor. A null state is allowed, in which case update and draw do
		 * nothing.
		 */
		public void setState(GameState state) {
			if (current != null) current.end();
			current = state;
			if (current != null) current.init();
		}

		public void update(float dt) {
			if (current != null) current.update(dt);
		}

		public void draw() {
			if (current != null) current.draw();
		}
	}

	/////////////////////////////////////
	// Joystick /////////////////////////
	/////////////////////////////////////

	public void initJoystick() {
		// Make sure the ControlIO object is created
		control = ControlIO.getInstance(this);
		// Without ControlIO the sketch exits.
		if (control == null) {
			println("No ControlIO");
			exit();
		}

		// Find all the connected joysticks and store them in the joysticks arraylist
		joysticks = new ArrayList<Joystick>();
		// controlIdx counts every device, matched or not, so getDevice(controlIdx) returns the
		// same device d that the loop is looking at.
		int controlIdx = 0;
		int joyIdx = 0;

		for (ControlDevice d : control.getDevices()) {
			String deviceName = d.getName();

			// Only devices whose names contain "xbox", in any letter case, are used as joysticks.
			if (deviceName.toLowerCase().indexOf("xbox") != -1) {
				ControlDevice device = control.getDevice(controlIdx);

				println("Added joystick #" + joyIdx + " (" + deviceName + ")");

				joysticks.add(new Joystick(joyIdx++, device));
			}

			controlIdx++;
		}

		// Pads the list with input-less joysticks up to four, so every player id has an entry even
		// with fewer pads connected.
		for (; joyIdx < 4; joyIdx++) {
			println("Added null joystick #" + joyIdx);

			joysticks.add(new JoystickNull(joyIdx));
		}
	}

	public void updateJoysticks() {
		for (Joystick j : joysticks)
			j.update();
	}

	/**
	 * Holds a snapshot of one pad's state. Axes go to x and y, button 0 becomes sonar and button 1
	 * becomes dash.
	 */
	class Joystick {
		int id;

		float x, y;
		boolean sonar, dash;

		ControlDevice device;
		ControlSlider xAxis;
		ControlSlider yAxis;
		ControlButton button0;
		ControlButton button1;

		Joystick(int id, ControlDevice device) {
			this.id = id;
			this.device = device;

			x = 0.0f;
			y = 0.0f;

			if (this.device != null) {
				xAxis = this.device.getSlider("X Axis");
				yAxis = this.device.getSlider("Y Axis");
				button0 = this.device.getButton("Button 0");
				button1 = this.device.getButton("Button 1");
			}
		}

		/**
		 * Applies a 0.3 dead zone per axis: 0.25 becomes 0, while -0.5 stays. Buttons are read as
		 * held, not as newly pressed, so holding a button keeps its flag true on every poll.
		 */
		public void update() {
			x = xAxis.getValue();
			y = yAxis.getValue();
			if (abs(x) < 0.3f) x = 0.0f;
			if (abs(y) < 0.3f) y = 0.0f;

			if (button0.pressed()) {
				println(id + "");
			}

			sonar = button0.pressed();
			dash = button1.pressed();
		}

	}

	/**
	 * With a null device the sliders and buttons stay null. update is overridden so they are never
	 * read, leaving x, y and the flags at zero and false.
	 */
	class JoystickNull extends Joystick {
		JoystickNull(int id) {
			super(id, null);
		}

		@Override
		public void update() {}
	}

	/////////////////////////////////////
	// Llaves ///////////////////////////
	/////////////////////////////////////

	class KeySpawner {

		boolean occupied;
		PVector pos;

		KeySpawner(PVector pos) {
			this.pos = pos;
			this.occupied = false;
		}

		/**
		 * The key is placed 16 px above the spawner's centre. The back-reference lets pickup free
		 * the spawner again.
		 */
		public void spawn(int id) {
			occupied = true;

			Key k = new Key(id, new PVector(pos.x, pos.y - 16));
			k.spawner = this;
			keys.add(k);
		}
	}

	class Key {
		KeySpawner spawner = null;

		int id;
		Animation anim;
		PVector pos;
		boolean dead;

		Key(int id, PVector pos) {
			this.id = id;
			this.anim = new Animation(0.1f, "keys/key_" + PLAYER_INITIAL[this.id] + "_0", 8);
			this.pos = pos;
			this.dead = false;
		}

		public void update(float dt) {
			anim.update(dt);

			for (Player p : players) {
				// Only the key's owner can pick it up, and only when the key's position falls
				// inside that player's physics box.
				if (id == p.id && p.contains(pos.x, pos.y)) {
					// Freeing the spawner lets spawnKey reuse it when a stunned carrier drops the
					// key.
					spawner.occupied = false;

					dead = true;
					p.hasKey = true;
					pickupSFX.play();
				}
			}
		}

		public void draw(PGraphics buffer) {
			anim.draw(buffer, pos.x, pos.y);
		}
	}

	/////////////////////////////////////
	// Mapa /////////////////////////////
	/////////////////////////////////////

	final int TILE_SIZE = 8;
	/**
	 * The map is 96 tiles of 8 px, which makes 768 px, the same as the sketch size.
	 */
	final float TILE_SIZE_F = 8.0f;
	final int MAP_SIZE = 96;
	final int MAP_SPRITE_SIZE = MAP_SIZE * TILE_SIZE;

	class Map {

		PGraphics buffer;

		int w, h;
		boolean[][] collision;
		ArrayList<KeySpawner> keySpawners;

		ArrayList<Body> collisionShapes;
		PImage bg;
		PImage sprite;

		Map(String collisionMap, String sprite) {
			this.w = MAP_SIZE;
			this.h = MAP_SIZE;
			this.collision = new boolean[w][h];
			this.collisionShapes = new ArrayList<Body>();
			this.keySpawners = new ArrayList<KeySpawner>();
			// The buffer is the size of the map in pixels and is redrawn every frame by draw().
			this.buffer = createGraphics(MAP_SPRITE_SIZE, MAP_SPRITE_SIZE, P2D);

			load(collisionMap, sprite);
			bg = loadImage("bg.png");
		}

		// Keep the first as collision map and the latter as the graphics
		public void load(String collisionMap, String sprite) {
			this.sprite = loadImage(sprite);
			PImage collisionSprite = loadImage(collisionMap);

			// The collision image must be exactly 96x96, one pixel per tile.
			if (collisionSprite.width != w || collisionSprite.height != h) {
				println("Loaded map has different dimensions!");
				exit();
			}

			// Replaces the grid the constructor allocated. Tiles that are not walls stay false.
			collision = new boolean[w][h];
			// Matching is exact. Opaque black is a wall and opaque pure blue is a key spawner;
			// every other colour is open floor.
			final int BLACK = color(0, 255);
			final int BLUE = color(0, 0, 255, 255);

			collisionSprite.loadPixels();

			for (int yy = 0; yy < collisionSprite.height; ++yy) {
				for (int xx = 0; xx < collisionSprite.width; ++xx) {
					boolean collide = collisionSprite.pixels[xx + yy * collisionSprite.width] == BLACK;

					// Si es azul, es el spawn de una llave
					if (!collide) {
						boolean spawner = collisionSprite.pixels[xx + yy * collisionSprite.width] == BLUE;

						// The spawner sits at the tile's centre, so tile (10,5) gives (84,44).
						if (spawner) keySpawners.add(new KeySpawner(new PVector(xx * TILE_SIZE_F + 4, yy * TILE_SIZE_F + 4)));
					}
					else {
						// Every wall pixel becomes its own static 8x8 Box2D box. The half-extent
						// of 4 px is converted to world units, and the centre uses the same plus-4
						// offset as the spawners.
						collision[xx][yy] = collide;

						float box2dX = xx * TILE_SIZE_F + 4;
						float box2dY = yy * TILE_SIZE_F + 4;
						Vec2 center = box2d.coordPixelsToWorld(box2dX, box2dY);
						float box2dSize = box2d.scalarPixelsToWorld(4.0f);

						BodyDef bd = new BodyDef();
						bd.type = BodyType.STATIC;
						bd.position.set(center);
						bd.fixedRotation = true;

						Body body = box2d.createBody(bd);

						PolygonShape sd = new PolygonShape();
						sd.setAsBox(box2dSize, box2dSize);

						FixtureDef fd = new FixtureDef();
						fd.shape = sd;
						fd.density = 0.0f;
						fd.restitution = 0.0f;
						fd.friction = 0.0f;

						body.createFixture(fd);
						collisionShapes.add(body);
					}
				}
			}
		}

		/**
		 * Picks at random and retries, so at least one spawner must be free or the loop never
		 * ends.
		 */
		public void spawnKey(int id) {
			KeySpawner ks;

			do {
				int r = floor(random(keySpawners.size()));
				ks = keySpawners.get(r);
			}
			while (ks.occupied);

			ks.spawn(id);
		}

		/**
		 * Paint order sets the layering: background, map sprite, portals, particles, keys, then
		 * players.
		 */
		public void draw() {
			buffer.beginDraw();
			buffer.imageMode(CORNER);
			buffer.image(bg, 0, 0);
			buffer.image(sprite, 0, 0);
			for (Portal p : portals)
				p.draw(buffer);
			drawParticles(buffer);
			for (Key k : keys)
				k.draw(buffer);

			for (Player p : players) {
				p.draw(buffer);
				// Repinta el mapa sobre la parte baja del jugador
				buffer.copy(sprite, (int) p.pos.x - p.front.width / 2 - 1, (int) p.pos.y + p.front.height / 4 - 16,
						p.front.width + 2, 17, (int) p.pos.x - p.front.width / 2 - 1,
						(int) p.pos.y + p.front.height / 4 - 16, p.front.width + 2, 17);
			}

			buffer.endDraw();
		}
	}

	/////////////////////////////////////
	// Oclusor //////////////////////////
	/////////////////////////////////////

	PGraphics occlusionBuffer = null;

	/**
	 * Builds the reveal mask, white where the map should show and black elsewhere. Waves,
	 * particles, a halo around each player and visible portals are painted white.
	 */
	public void occlude(ArrayList<SonarWave> waves) {
		// Created lazily on first use, at the same size as the map buffer, which mask() requires.
		if (occlusionBuffer == null) occlusionBuffer = createGraphics(MAP_SPRITE_SIZE, MAP_SPRITE_SIZE, P2D);

		occlusionBuffer.beginDraw();
		occlusionBuffer.background(0);
		occlusionBuffer.noStroke();
		occlusionBuffer.fill(255);

		for (SonarWave sw : waves) {
			occlusionBuffer.beginShape();

			for (PVector p : sw.shape)
				occlusionBuffer.vertex(p.x, p.y);

			occlusionBuffer.endShape(CLOSE);
		}

		// Partículas
		occludeParticles(occlusionBuffer);

		// Jugadores
		for (Player p : players) {
			// The halo is 18 px larger than the sprite in each dimension, centred 4 px above pos.
			occlusionBuffer.ellipse(p.pos.x, p.pos.y - 4, p.front.width + 18, p.front.height + 18);
		}

		// Portales
		occlusionBuffer.rectMode(CENTER);
		// rectMode CENTER stays set on this buffer, but occludeParticles resets it to CORNER at
		// the start of the next frame before drawing.
		for (Portal p : portals)
			if (p.visible) occlusionBuffer.rect(p.pos.x, p.pos.y, p.anim.width, p.anim.height);

		occlusionBuffer.endDraw();
	}

	/////////////////////////////////////
	// Partículas ///////////////////////
	/////////////////////////////////////

	class Particle {
		int col;
		float x, y;
		float size;
		float velX, velY;
		float lifeLeft, life;
		boolean sine;
	}

	ArrayList<Particle> particles = new ArrayList<Particle>();

	/**
	 * x and y store the top-left corner, offset by half the size so that (cx, cy) is the square's
	 * centre.
	 */
	public void addParticle(int col, float cx, float cy, float size, float velX, float velY, float life) {
		Particle p = new Particle();

		p.col = col;
		p.x = cx - size * 0.5f;
		p.y = cy - size * 0.5f;
		p.size = size;
		p.velX = velX;
		p.velY = velY;
		p.life = life;
		p.lifeLeft = life;

		particles.add(p);
	}

	/**
	 * Same as addParticle, except that sine is set, which makes the horizontal motion wobble.
	 */
	public void addParticleSine(int col, float cx, float cy, float size, float velX, float velY, float life) {
		Particle p = new Particle();

		p.col = col;
		p.x = cx - size * 0.5f;
		p.y = cy - size * 0.5f;
		p.size = size;
		p.velX = velX;
		p.velY = velY;
		p.life = life;
		p.lifeLeft = life;
		p.sine = true;

		particles.add(p);
	}

	public void updateParticles(float dt) {
		ArrayList<Particle> toDelete = new ArrayList<Particle>();

		for (Particle p : particles) {
			if (p.sine) {
				// Sine particles switch horizontal direction every 15 frames, using frameCount %
				// 30 < 15 for forward and the rest for back.
				p.x += p.velX * dt * (frameCount % 30 < 15 ? 1 : -1);
			}
			else {
				p.x += p.velX * dt;
			}

			p.y += p.velY * dt;

			p.lifeLeft -= dt;
			// Expired particles are collected and removed after the loop, for the same iteration
			// reason as keys.
			if (p.lifeLeft <= 0.0f) toDelete.add(p);
		}

		particles.removeAll(toDelete);
	}

	public void drawParticles(PGraphics buffer) {
		buffer.noStroke();

		for (Particle p : particles) {
			// Fades from black at death to the full colour at birth. Halfway through its life a
			// particle is halfway between black and its colour.
			buffer.fill(lerpColor(color(0, 255), p.col, p.lifeLeft / p.life));
			buffer.rect(p.x, p.y, p.size, p.size);
		}
	}

	/**
	 * Paints each live particle square white, so particles also reveal the map.
	 */
	public void occludeParticles(PGraphics buffer) {
		buffer.noStroke();
		buffer.fill(255);
		buffer.rectMode(CORNER);

		for (Particle p : particles)
			buffer.rect(p.x, p.y, p.size, p.size);
	}

	/////////////////////////////////////
	// Físicas //////////////////////////
	/////////////////////////////////////

	Box2DProcessing box2d;

	public void initPhysics() {
		// Gravity is zero for the top-down view. listenForCollisions sends contacts to this
		// sketch's beginContact and endContact.
		box2d = new Box2DProcessing(this);
		box2d.createWorld();
		box2d.setGravity(0, 0);
		box2d.listenForCollisions();
	}

	public void updatePhysics() {
		box2d.step();
	}

	public void beginContact(Contact cp) {
		// Get both fixtures
		Fixture f1 = cp.getFixtureA();
		Fixture f2 = cp.getFixtureB();
		// Get both bodies
		Body b1 = f1.getBody();
		Body b2 = f2.getBody();
		// Get our objects that reference these bodies
		Object o1 = b1.getUserData();
		Object o2 = b2.getUserData();

		// Walls have no user data, so only contacts between two players get past these checks.
		if (o1 == null || o1.getClass() != Player.class) return;
		if (o2 == null || o2.getClass() != Player.class) return;

		Player p1 = (Player) o1;
		Player p2 = (Player) o2;

		// A dashing player stuns a player who is not dashing. When both or neither are dashing,
		// nothing happens.
		if (p1.dashing && !p2.dashing) {
			p2.stun();
		}
		else if (p2.dashing && !p1.dashing) {
			p1.stun();
		}

	}

	public void endContact(Contact cp) {}

	/////////////////////////////////////
	// Entidades ////////////////////////
	/////////////////////////////////////

	final float POWER_COOLDOWN = 2.0f;
	final float STUN_TIME = 1.5f;

	final float MOVE_FORCE = 150.f;
	final float MAX_INSTANT_VEL = 25.0f;
	final float MAX_INSTANT_VEL_KEY = 15.0f;
	final float DASH_FORCE = 10000.0f;

	final int[] PLAYER_COLOR = { color(0, 255, 255), color(255, 0, 255), color(255, 255, 0), color(0, 255, 0) };
	final String[] PLAYER_SPRITES = { "char_cyan.png", "char_magenta.png", "char_yellow.png", "char_green.png" };
	/**
	 * These initials build every per-player asset path, indexed by player id.
	 */
	final char[] PLAYER_INITIAL = { 'C', 'm', 'Y', 'g' };

	class Player {

		int id;

		Animation front;
		Animation side;
		Animation frontKey;
		Animation sideKey;

		Body body;

		PVector pos;

		/**
		 * Holds the player's single live wave, or null. GS_Game.update clears it when the wave
		 * finishes.
		 */
		SonarWave sonar;

		boolean lookingDown;

		boolean hasKey;

		float powerCooldown;
		boolean dashing;

		float stunTime;
		boolean stunned;

		Player(int id, PVector pos) {
			this.id = id;

			this.hasKey = false;

			this.front = new Animation(0.1f, "characters/char_" + PLAYER_INITIAL[this.id] + "_walk/char_"
					+ PLAYER_INITIAL[this.id] + "_walk_0", 6);
			this.side = new Animation(0.1f, "characters/char_" + PLAYER_INITIAL[this.id] + "_walk/char_"
					+ PLAYER_INITIAL[this.id] + "_walkside_0", 6);
			this.frontKey = new Animation(0.1f, "characters/char_" + PLAYER_INITIAL[this.id] + "_walk/char_"
					+ PLAYER_INITIAL[this.id] + "_walk_k_0", 6);
			this.sideKey = new Animation(0.1f, "characters/char_" + PLAYER_INITIAL[this.id] + "_walk/char_"
					+ PLAYER_INITIAL[this.id] + "_walkside_k_0", 6);

			this.body = null;
			this.pos = pos;

			this.sonar = null;

			this.lookingDown = true;

			this.powerCooldown = 0.0f;
			this.dashing = false;

			this.stunTime = 0.0f;
			this.stunned = false;

			makeBody();
		}

		/**
		 * A carrier drops its key, which respawns at a random free spawner. A new stun restarts
		 * the timer at 1.5 s.
		 */
		public void stun() {
			if (this.hasKey) {
				this.hasKey = false;
				map.spawnKey(this.id);
			}

			this.stunned = true;
			this.stunTime = STUN_TIME;

			stunSFX.play();
		}

		public void update(float dt) {
			// Si estamos stuneados, no hacer nada
			// y actualizar pos por si chocamos con algo
			if (this.stunned) {
				Vec2 pos = box2d.getBodyPixelCoord(this.body);
				this.pos.x = pos.x;
				this.pos.y = pos.y;

				this.stunTime = max(this.stunTime - dt, 0.0f);
				if (this.stunTime != 0.0f) return;

				// Si ya ha acabado, no estamos stuneados
				this.stunned = false;
			}

			front.update(dt);
			side.update(dt);
			frontKey.update(dt);
			sideKey.update(dt);

			/////
			// Input
			/////

			Joystick joystick = joysticks.get(this.id);

			float vX = joystick.x;
			float vY = joystick.y;

			// Facing changes only when both axes are nonzero. (0.4, 0.8) faces down, and (0.8,
			// 0.4) faces the side.
			if (vX != 0.0f && vY != 0.0f) lookingDown = vY >= 0.0f && abs(vY) >= abs(vX);

			int particleSpawn = 4;

			// Trail particles come every 4 frames, or every 2 when |vX+vY| > 0.75. (0.5, 0.5)
			// gives 1.0, which means every 2, while (0.5, -0.5) gives 0, which means every 4.
			if (abs(vX + vY) > 0.75f) particleSpawn /= 2;

			/////
			// Power
			/////

			this.powerCooldown = max(this.powerCooldown - dt, 0.0f);
			// The dashing flag lasts exactly as long as the cooldown a dash started. A sonar also
			// sets the cooldown but never sets dashing.
			if (this.powerCooldown == 0.0f && this.dashing) this.dashing = false;

			// Move
			Vec2 pos = this.body.getWorldCenter();

			// DASH!
			if (!this.hasKey && this.powerCooldown == 0.0f && (vX != 0.0f || vY != 0.0f) && joystick.dash) {
				dashSFX.play();

				this.dashing = true;
				this.powerCooldown = POWER_COOLDOWN;
				Vec2 force = new Vec2(vX * DASH_FORCE, -vY * DASH_FORCE);
				this.body.applyForce(force, pos);

				for (int i = 0; i < 50; ++i) {
					float px = this.pos.x + random(-5.0f, 5.0f);
					float py = this.pos.y + random(-5.0f, 5.0f);
					// With particle velocity (cos, -sin) of this angle, the 50 particles fly
					// opposite the stick direction on screen, spread by ±0.4 rad.
					float angle = atan2(vY, -vX);
					angle += random(-0.4f, 0.4f);

					addParticle(PLAYER_COLOR[this.id], px, py, random(6.0f) + 3.0f, cos(angle) * random(50.0f, 150.0f),
							-sin(angle) * random(50.0f, 150.0f), 1.25f);
				}
			}
			// Normal movement
			else {
				// Also runs when the stick is centred, applying zero force, and when a dash was
				// pressed but not allowed.
				Vec2 force = new Vec2(vX * MOVE_FORCE, -vY * MOVE_FORCE);
				this.body.applyForce(force, pos);
			}

			// Limit velocity
			Vec2 velocity = this.body.getLinearVelocity();

			float speed = velocity.length();
			float maxVel = this.hasKey ? MAX_INSTANT_VEL_KEY : MAX_INSTANT_VEL;

			// Outside a dash, speed is rescaled to the cap while keeping the direction. A speed of
			// 50 against a cap of 25 halves both components. Key carriers are capped at 15.
			if (!this.dashing && speed > maxVel) {
				velocity.x *= maxVel / speed;
				velocity.y *= maxVel / speed;
				this.body.setLinearVelocity(velocity);
			}

			// Update pos
			pos = box2d.getBodyPixelCoord(this.body);
			this.pos.x = pos.x;
			this.pos.y = pos.y;

			// Trail particles appear only while powers are ready, moving opposite the stick at 10
			// px/s per unit of deflection.
			if (this.powerCooldown == 0.0f && frameCount % particleSpawn == 0) {
				float px = this.pos.x + random(-5.0f, 5.0f);
				float py = this.pos.y + random(-5.0f, 5.0f);

				addParticle(PLAYER_COLOR[this.id], px, py, random(6.0f) + 2.0f, -vX * 10.0f, -vY * 10.0f, 1.25f);
			}

			// If they want to do a sonar
			// Only one at a time
			if (this.powerCooldown == 0.0f && joystick.sonar) {
				this.powerCooldown = POWER_COOLDOWN;

				if (this.sonar == null) {
					sonarSFX.play();
					this.sonar = new SonarWave(this, WAVE_SIZE);
					waves.add(this.sonar);
				}
			}
		}

		public void draw(PGraphics buffer) {
			// Blinks while stunned by being hidden for 5 of every 10 frames.
			if (stunned && frameCount % 10 < 5) return;

			if (this.hasKey) {
				if (this.lookingDown) this.frontKey.draw(buffer, this.pos.x, this.pos.y - 8);
				else this.sideKey.draw(buffer, this.pos.x, this.pos.y - 8);
			}
			else {
				if (this.lookingDown) this.front.draw(buffer, this.pos.x, this.pos.y - 8);
				else this.side.draw(buffer, this.pos.x, this.pos.y - 8);
			}
		}

		public void makeBody() {
			// Define a dynamic body
			Vec2 center = new Vec2(pos.x, pos.y);
			BodyDef bd = new BodyDef();
			bd.type = BodyType.DYNAMIC;
			bd.position.set(box2d.coordPixelsToWorld(center));
			bd.fixedRotation = true;

			this.body = box2d.createBody(bd);

			this.body.setUserData(this);

			// Box2D works in world units, so convert the pixel size
			PolygonShape sd = new PolygonShape();
			// With integer division, the box is the full sprite width and half its height, centred
			// on pos. contains() and the halo both use this box.
			float box2dW = box2d.scalarPixelsToWorld(front.width / 2);
			float box2dH = box2d.scalarPixelsToWorld(front.height / 4);
			sd.setAsBox(box2dW, box2dH);

			FixtureDef fd = new FixtureDef();
			fd.shape = sd;
			fd.density = 0.5f;
			fd.friction = 0.0f;
			fd.restitution = 0.2f;

			this.body.createFixture(fd);

			// With no gravity, a friction joint to the ground body acts as drag. Its maximum force
			// is mass times 40, as if the player were pressed down by a gravity of 40.
			float gravity = 40.0f;
			float mass = this.body.getMass();

			FrictionJointDef jd = new FrictionJointDef();
			jd.localAnchorA.setZero();
			jd.localAnchorB.setZero();
			jd.bodyA = box2d.getGroundBody();
			jd.bodyB = this.body;
			jd.collideConnected = true;
			jd.maxForce = mass * gravity;
			jd.maxTorque = mass * front.width * gravity;

			box2d.createJoint(jd);
		}

		public boolean contains(float x, float y) {
			Vec2 worldPoint = box2d.coordPixelsToWorld(x, y);

			// Only the first fixture is tested, which is the single box that makeBody creates. x
			// and y are pixel coordinates.
			Fixture f = this.body.getFixtureList();
			boolean inside = f.testPoint(worldPoint);

			return inside;
		}

		public void killBody() {
			box2d.destroyBody(body);
		}
	}

	/////////////////////////////////////
	// Puerta ///////////////////////////
	/////////////////////////////////////

	class Portal {

		int id;

		Animation anim;

		PVector pos;

		boolean visible;

		Portal(int id, PVector pos) {
			this.id = id;
			this.anim = new Animation(0.1f, "portals/portals_" + PLAYER_INITIAL[this.id], 1);
			this.pos = pos;
			this.visible = false;
		}

		public void update(float dt) {
			// Reset every frame, and true only while this portal's owner holds their key, which is
			// also when the occluder reveals the portal.
			visible = false;

			anim.update(dt);

			for (Player p : players) {
				if (id == p.id && p.hasKey) {
					visible = true;

					if (frameCount % 10 == 0) addParticleSine(PLAYER_COLOR[id],
							pos.x + random(-anim.width * 0.5f, anim.width * 0.5f), pos.y, random(6.0f) + 3.0f,
							random(-20.0f, 20.0f), random(-100.0f, -50.0f), 1.25f);

					// El jugador con su llave ha llegado a su puerta: gana
					if (p.contains(pos.x, pos.y)) {
						winSFX.get(id).play();
						game.setState(new GS_GameOver(id));
						return;
					}
				}
			}
		}

		public void draw(PGraphics buffer) {
			if (visible) anim.draw(buffer, this.pos.x, this.pos.y);
		}

	}

	/////////////////////////////////////
	// Sonar ////////////////////////////
	/////////////////////////////////////

	final float WAVE_SPEED = 250.0f;
	final float WAVE_SIZE = 160.0f;
	final int WAVE_RESOLUTION = 36;
	final float WAVE_RAY_ANGLE = TWO_PI / WAVE_RESOLUTION;
	final float WAVE_RAY_STEP = 8.0f;

	class SonarWave {

		Player player;

		PVector center;
		float force;
		float currentForce;
		boolean finished;

		ArrayList<PVector> shape;

		SonarWave(Player player, float force) {
			this.player = player;

			// The centre is copied, so the wave stays where it was fired even as the player moves.
			this.center = new PVector(this.player.pos.x, this.player.pos.y);

			this.force = force;
			this.currentForce = 0.0f;

			this.finished = false;

			this.shape = new ArrayList<PVector>();
		}

		public void update(float dt) {
			// Full radius is reached on one update, and the wave is marked finished on the next.
			// That last frame keeps its shape, and GS_Game removes the wave before drawing.
			if (currentForce == force) {
				finished = true;
				return;
			}

			// Apply movement
			currentForce = min(currentForce + WAVE_SPEED * dt, force);

			shape.clear();

			float a = 0.0f;

			while (a < TWO_PI) {
				boolean collided = false;
				int lastVisibleX = floor(center.x);
				int lastVisibleY = floor(center.y);

				float cf = currentForce;
				// Each wall or out-of-bounds sample cuts the ray's remaining length cf by 25%, so
				// the ray stops a few samples past its first hit. With cf 160 and a wall at f=48,
				// cf drops to 120, then to 90 at f=56 if that sample also hits a wall.
				for (float f = 0.0f; f <= cf; f += WAVE_RAY_STEP) {
					int xx = floor((center.x + cos(a) * f) / TILE_SIZE_F);
					int yy = floor((center.y - sin(a) * f) / TILE_SIZE_F);

					// the ray has collided, shorten it
					if (xx < 0 || yy < 0 || xx >= map.w || yy >= map.h || map.collision[xx][yy]) {
						cf *= 0.75f;
						collided = true;
					}

					lastVisibleX = xx;
					lastVisibleY = yy;
				}

				// A ray that hit nothing ends at exactly currentForce rather than at the last 8 px
				// sample. Every vertex snaps to the centre of its tile.
				if (!collided) {
					lastVisibleX = floor((center.x + cos(a) * currentForce) / TILE_SIZE_F);
					lastVisibleY = floor((center.y - sin(a) * currentForce) / TILE_SIZE_F);
				}

				shape.add(new PVector(lastVisibleX * TILE_SIZE + 4.0f, lastVisibleY * TILE_SIZE + 4.0f));

				a += WAVE_RAY_ANGLE;
			}
		}
	}

	/////////////////////////////////////
	// Arranque /////////////////////////
	/////////////////////////////////////

	public static void main(String[] passedArgs) {
		// Launches the sketch by class name, appending any command-line arguments.
		String[] appletArgs = new String[] { "BlindRunner" };
		if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
		else PApplet.main(appletArgs);
	}
}
