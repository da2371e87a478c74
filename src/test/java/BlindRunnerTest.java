/*
 * Starts one BlindRunner sketch for the whole class and runs the tests in name order, so they all
 * share that sketch, its game state and its held keys. Test threads never touch the sketch
 * directly: they queue FutureTasks that Hook runs after each draw on the sketch's thread, then
 * wait for the result, so each queued call also marks a frame passing. Keys go in through
 * postEvent and reach the keyboard-driven pads. t05 instead runs main in a second JVM with a bad
 * map and reads its output.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.Clip;

import org.jbox2d.common.Vec2;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.sound.SoundFile;

// Runs the sketch in its window, as main does, and plays it through the stand-in pads' keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlindRunnerTest {
	/**
	 * The one sketch every test and helper uses, set once by start, or by main in a child process.
	 */
	static BlindRunner s;
	static final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();

	// Runs the calls queued before this frame on the sketch's own thread, after its draw()
	public static class Hook {
		public void draw() {
			// Only the tasks present at the start are run, so a task queued while this loop runs
			// waits for the next frame; frames(n) relies on that to count frames.
			for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
		}
	}

	static void runSketch(String[] args, BlindRunner sketch) {
		sketch.registerMethod("draw", new Hook());
		// PApplet expects the sketch name after any options, so it goes last; t05 passes
		// --sketch-path among the options.
		PApplet.runSketch(PApplet.concat(args, new String[] { "BlindRunner" }), sketch);
	}

	@BeforeClass
	public static void start() throws Exception {
		s = new BlindRunner();
		runSketch(new String[0], s);
	}

	static <T> T on(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<T>(c);
		tasks.add(t);
		// Blocks until the hook has run the call after a draw; an exception inside the call, a
		// failed assertion included, comes back here as an ExecutionException, and a sketch that
		// stops drawing makes this time out after 60 s.
		return t.get(60, TimeUnit.SECONDS);
	}

	static void run(Runnable r) throws Exception {
		on(() -> { r.run(); return null; });
	}

	static void frames(int n) throws Exception {
		// Each empty call waits for one pass of the hook, so n calls span at least n frames.
		for (int i = 0; i < n; i++) on(() -> null);
	}

	static void until(Callable<Boolean> c) throws Exception {
		// Checks once per frame for at most 100 frames; a condition may also assert, and a failure
		// inside it fails the test.
		for (int i = 0; i < 100; i++) if (on(c)) return;
		fail("never happened");
	}

	static void key(char k, boolean down) {
		// Only the key character matters to the pads; postEvent queues the event for the sketch's
		// thread.
		s.postEvent(new KeyEvent(null, 0, down ? KeyEvent.PRESS : KeyEvent.RELEASE, 0, k, 0));
	}

	static void match() throws Exception {
		// Releases all 24 pad keys, six per pad, so presses left by an earlier test don't carry
		// into this match.
		for (char k : "wasdqetfghryijkluo845679".toCharArray()) key(k, false);
		run(() -> s.game.setState(s.new GS_Game()));
		frames(1);
	}

	static BlindRunner.Player player(int id) {
		for (BlindRunner.Player p : s.players) if (p.id == id) return p;
		return null;
	}

	static BlindRunner.Key key(int id) {
		for (BlindRunner.Key k : s.keys) if (k.id == id) return k;
		return null;
	}

	static void put(int id, float x, float y) throws Exception {
		run(() -> {
			BlindRunner.Player p = player(id);
			// Body and drawn position are moved together so they agree at once, and velocity is
			// zeroed so earlier motion doesn't carry the player off.
			p.body.setTransform(s.box2d.coordPixelsToWorld(x, y), 0);
			p.body.setLinearVelocity(new Vec2());
			p.pos.set(x, y);
		});
	}

	static Clip clip(SoundFile f) throws Exception {
		// SoundFile keeps its Clip in a package field, so reflection reads it.
		Field c = SoundFile.class.getDeclaredField("clip");
		c.setAccessible(true);
		return (Clip) c.get(f);
	}

	static void hush(SoundFile f) throws Exception {
		clip(f).stop();
		// Rewinding to frame 0 lets played() see only plays that start after this call.
		clip(f).setFramePosition(0);
	}

	static boolean played(SoundFile f) throws Exception {
		return clip(f).getFramePosition() > 0;
	}

	static boolean lit(int x, int y) throws Exception {
		// Drops alpha, so any colour but black counts as lit: 0xFF000000 gives 0, dark.
		return on(() -> (s.get(x, y) & 0xFFFFFF) != 0);
	}

	@Test
	public void t01_startsOnTheSplashWithFourPadsAndEverySound() throws Exception {
		// Holds only because this test sorts first and sees the sketch as it started.
		assertTrue(on(() -> s.game.current) instanceof BlindRunner.GS_Splash);
		assertEquals(768, s.width);
		assertEquals(4, s.joysticks.size());
		for (BlindRunner.Joystick j : s.joysticks) assertTrue(j.device.getName().contains("Xbox"));
		for (SoundFile f : new SoundFile[] { s.dashSFX, s.sonarSFX, s.stunSFX, s.pickupSFX }) assertNotNull(clip(f));
		assertEquals(4, s.winSFX.size());
	}

	@Test
	public void t02_padsReadTheirOwnKeys() throws Exception {
		match();
		key('d', true);
		key('e', true);
		key('w', true);
		key('r', true);
		frames(2);
		BlindRunner.Joystick j0 = s.joysticks.get(0), j1 = s.joysticks.get(1);
		// 'd' is pad 0's X plus key and 'w' its Y minus key, so x is 1 - 0 = 1 and y is 0 - 1 =
		// -1.
		assertEquals(1.0f, j0.x, 0);
		assertEquals(-1.0f, j0.y, 0);
		// 'e' is pad 0's Button 1, read as dash; 'r' is pad 1's Button 0, read as sonar.
		assertTrue(j0.dash && !j0.sonar);
		assertTrue(j1.sonar && j1.x == 0);
		key('d', false);
		key('e', false);
		key('w', false);
		key('r', false);
		frames(2);
		assertTrue(j0.x == 0 && j0.y == 0 && !j0.dash && !j1.sonar);
	}

	@Test
	public void t03_button0OnTheSplashStartsAMatch() throws Exception {
		run(() -> s.game.setState(s.new GS_Splash()));
		// 'y' is pad 1's Button 1, which must leave the splash as it is.
		key('y', true);
		frames(3);
		assertTrue(on(() -> s.game.current) instanceof BlindRunner.GS_Splash);
		key('y', false);
		key('r', true);
		// The switch to a match may take several frames, hence until.
		until(() -> s.game.current instanceof BlindRunner.GS_Game);
		key('r', false);
	}

	@Test
	public void t04_matchSetsUpTheMapPlayersKeysAndPortals() throws Exception {
		match();
		// Black pixels of the map file are counted as walls, pure blue ones as key spawners, to
		// compare with what the sketch built.
		java.awt.image.BufferedImage img = ImageIO.read(new File("src/main/resources/data/mapa_final_colisiones.png"));
		int walls = 0, spawners = 0, tiles = 0;
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++) {
				int c = img.getRGB(x, y);
				if (c == 0xFF000000) walls++;
				if (c == 0xFF0000FF) spawners++;
				if (s.map.collision[x][y]) tiles++;
			}
		assertEquals(walls, tiles);
		assertEquals(walls, s.map.collisionShapes.size());
		assertEquals(spawners, s.map.keySpawners.size());
		assertEquals(28, player(0).pos.x, 0.01f);
		assertEquals(30, player(0).pos.y, 0.01f);
		// Player 1 mirrors player 0 across the 768-pixel width: 768 - 28 = 740.
		assertEquals(768 - 28, player(1).pos.x, 0.01f);
		HashSet<BlindRunner.KeySpawner> used = new HashSet<BlindRunner.KeySpawner>();
		for (int id = 0; id < 4; id++) {
			assertTrue(key(id).spawner.occupied);
			used.add(key(id).spawner);
			assertFalse(s.portals.get(id).visible);
		}
		// Four distinct spawners, so no two keys share one.
		assertEquals(4, used.size());
	}

	// The program a user starts, given a collision map of the wrong size
	public static void main(String[] args) throws Exception {
		s = new BlindRunner();
		runSketch(args, s);
		// Waits for the sketch to answer once, so the press below reaches a running sketch.
		on(() -> s.game);
		key('q', true);
	}

	@Test
	public void t05_aWrongSizedMapEndsTheProgram() throws Exception {
		File dir = Files.createTempDirectory("map").toFile();
		new File(dir, "data").mkdir();
		// A 32 by 32 image (type 1 is TYPE_INT_RGB) with four blue pixels, against the 96 by 96
		// map the match test reads.
		java.awt.image.BufferedImage map = new java.awt.image.BufferedImage(32, 32, 1);
		for (int x = 0; x < 4; x++) map.setRGB(x * 8, 16, 0x0000FF);
		ImageIO.write(map, "png", new File(dir, "data/mapa_final_colisiones.png"));
		// Same classpath, running this class's main; --sketch-path makes the sketch load the map
		// written above.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "BlindRunnerTest", "--sketch-path=" + dir).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Loaded map has different dimensions!"));
	}

	@Test
	public void t06_aStickMovesItsPlayerUntilAWallAndFrictionStopsIt() throws Exception {
		match();
		key('d', true);
		BlindRunner.Player p = player(0);
		// 25 is the top walking speed; two more frames still reading 25 show it is capped.
		until(() -> p.body.getLinearVelocity().length() >= 25.0f);
		frames(2);
		assertEquals(25.0f, p.body.getLinearVelocity().length(), 0.01f);
		assertTrue(p.pos.x > 40);
		assertEquals(30, p.pos.y, 0.5f);
		// Moving leaves particles in the player's colour.
		assertTrue(on(() -> s.particles.stream().anyMatch(q -> q.col == s.PLAYER_COLOR[0])));
		key('d', false);
		until(() -> p.body.getLinearVelocity().length() == 0);
		key('s', true);
		frames(3);
		assertTrue(p.pos.y > 30);
		key('s', false);
		put(0, 60, 300);
		run(() -> p.hasKey = true);
		key('a', true);
		until(() -> {
			// Carrying a key caps speed at 15, with 0.001 of slack for float error; any frame
			// above it fails the test.
			assertTrue(p.body.getLinearVelocity().length() <= 15.001f);
			return p.pos.x < 16.5f;
		});
		frames(3);
		// Three more frames of pushing left keep x above 15.9: the wall holds.
		assertTrue(p.pos.x > 15.9f);
		key('a', false);
		key('t', true);
		key('k', true);
		key('8', true);
		// 't' and '8' are pads 1 and 3's up keys, 'k' pad 2's down key, so players 1 and 3 rise
		// and player 2 falls.
		until(() -> player(1).pos.y < 737 && player(3).pos.y < 737 && player(2).pos.y > 31);
		key('t', false);
		key('k', false);
		key('8', false);
	}

	@Test
	public void t07_theScreenIsDarkButRoundThePlayersTheRightWayUp() throws Exception {
		match();
		put(0, 100, 200);
		frames(2);
		assertEquals(0xFFC8C8C8, (int) on(() -> s.get(112, 196)));
		// Row 768 - 196 mirrors the lit row; it stays dark, so the image is not drawn upside down.
		assertFalse(lit(112, 768 - 196));
		assertFalse(lit(400, 300));
	}

	@Test
	public void t08_sonarRevealsTheFloorUpToTheWalls() throws Exception {
		match();
		BlindRunner.Player p = player(0);
		hush(s.sonarSFX);
		// 'q' is pad 0's Button 0, the sonar button.
		key('q', true);
		until(() -> p.sonar != null);
		BlindRunner.SonarWave w = p.sonar;
		assertTrue(played(s.sonarSFX));
		// at full size the floor inside shows; rays stop at the walls
		until(() -> w.currentForce == 160.0f && (s.get(150, 30) & 0xFFFFFF) != 0);
		assertEquals(160.0f, w.shape.get(0).dist(w.center), 8);
		// Ray 18 ends under 80 pixels from the centre where a wall cuts it short, while ray 0
		// reaches the full 160.
		assertTrue(w.shape.get(18).dist(w.center) < 80);
		until(() -> p.sonar == null && s.waves.isEmpty());
		// held down, it fires again only when the cooldown is over
		until(() -> {
			// While held, no wave may be missing except during a positive cooldown.
			if (p.sonar == null) assertTrue(p.powerCooldown > 0);
			return p.sonar != null;
		});
		key('q', false);
	}

	@Test
	public void t09_dashNeedsAStickNoCooldownAndNoKey() throws Exception {
		match();
		BlindRunner.Player p = player(0);
		key('e', true);
		frames(2);
		assertFalse(p.dashing);
		run(() -> p.hasKey = true);
		key('d', true);
		frames(2);
		// With a key held, stick and Button 1 together still don't dash.
		assertFalse(p.dashing);
		hush(s.dashSFX);
		run(() -> p.hasKey = false);
		until(() -> p.dashing);
		assertTrue(played(s.dashSFX));
		assertTrue(on(() -> s.particles.stream().filter(q -> Math.hypot(q.velX, q.velY) >= 50).count()) >= 50);
		float cooldown = p.powerCooldown;
		frames(1);
		// Above the 25 walking cap, and the cooldown already counts down.
		assertTrue(p.body.getLinearVelocity().length() > 25);
		assertTrue(p.powerCooldown < cooldown);
		key('d', false);
		key('e', false);
	}

	@Test
	public void t10_aDashStunsAnotherPlayerAndDropsItsKey() throws Exception {
		match();
		BlindRunner.Player p = player(2);
		// Eight pixels from player 0 with no dash: touching alone stuns nobody.
		put(2, 36, 30);
		frames(3);
		assertFalse(p.stunned || player(0).stunned);
		BlindRunner.Key k = key(2);
		put(2, k.pos.x, k.pos.y);
		until(() -> p.hasKey);
		// Player 0 then dashes right into player 2, who carries its key.
		put(2, 70, 30);
		put(0, 28, 30);
		hush(s.stunSFX);
		key('d', true);
		key('e', true);
		until(() -> p.stunned);
		assertFalse(player(0).stunned);
		assertFalse(p.hasKey);
		// The dropped key goes back onto a spawner.
		assertTrue(key(2).spawner.occupied);
		assertTrue(played(s.stunSFX));
		key('i', true);
		key('u', true);
		frames(2);
		assertNull(p.sonar);
		// Pad 2's up and Button 0 are ignored while stunned: no sonar, no vertical motion.
		assertEquals(0, p.body.getLinearVelocity().y, 0.5f);
		until(() -> !p.stunned);
		// Once the stun ends, the still-held button fires sonar.
		until(() -> p.sonar != null);
		for (char c : "deiu".toCharArray()) key(c, false);
	}

	@Test
	public void t11_aPlayerTakesOnlyItsOwnKey() throws Exception {
		match();
		BlindRunner.Key other = key(1), own = key(0);
		put(0, other.pos.x, other.pos.y);
		frames(2);
		assertTrue(s.keys.contains(other));
		assertFalse(player(0).hasKey);
		hush(s.pickupSFX);
		put(0, own.pos.x, own.pos.y);
		until(() -> player(0).hasKey);
		assertFalse(s.keys.contains(own));
		assertFalse(own.spawner.occupied);
		assertTrue(played(s.pickupSFX));
	}

	@Test
	public void t12_carryingItsKeyToItsPortalWins() throws Exception {
		match();
		BlindRunner.Portal portal = s.portals.get(0);
		assertEquals(0, portal.id);
		put(0, portal.pos.x, portal.pos.y);
		// Reaching the portal without the key does not end the match.
		frames(2);
		assertTrue(on(() -> s.game.current) instanceof BlindRunner.GS_Game);
		put(0, 300, 300);
		run(() -> player(0).hasKey = true);
		// Carrying the key shows only its own portal, with rising wavy particles in the player's
		// colour.
		until(() -> portal.visible && s.particles.stream().anyMatch(q -> q.sine && q.velY < 0 && q.col == s.PLAYER_COLOR[0]));
		assertFalse(s.portals.get(1).visible);
		hush(s.winSFX.get(0));
		put(0, portal.pos.x, portal.pos.y);
		until(() -> s.game.current instanceof BlindRunner.GS_GameOver);
		// Player 0 wins, so the first win sound plays.
		assertTrue(played(s.winSFX.get(0)));
	}

	@Test
	public void t13_gameOverWaitsThenGoesBackToTheSplashAndANewMatch() throws Exception {
		// Built on the sketch's thread like any other sketch call.
		BlindRunner.GS_GameOver over = on(() -> s.new GS_GameOver(2));
		run(() -> s.game.setState(over));
		key('q', true);
		ArrayList<String> states = new ArrayList<String>();
		// Polls one state per frame, recording it only when it changes, until a new match starts.
		for (String state = ""; !state.equals("GS_Game");) {
			state = on(() -> s.game.current.getClass().getSimpleName());
			if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) states.add(state);
		}
		key('q', false);
		// The wait counted fully down before leaving the game-over screen.
		assertEquals(0, over.timeToShow, 0);
		assertEquals("[GS_GameOver, GS_Splash, GS_Game]", states.toString());
		assertEquals(4, s.keys.size());
		// The new match has reset keys and player 0's start.
		assertEquals(28, player(0).pos.x, 0);
	}
}
