// Stand-in for Box2D for Processing (shiffman.box2d), which no registry serves: a small
// working replacement over the real jbox2d, with only the members BlindRunner calls.
// Pixels map to world units by SCALE, with y turned over (world y up, pixel y down).
package shiffman.box2d;

import java.lang.reflect.Method;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.JointDef;

import processing.core.PApplet;

public class Box2DProcessing {
	static final float SCALE = 10.0f;
	static final float TIME_STEP = 1.0f / 60.0f;

	PApplet parent;
	World world;
	Body groundBody;

	public Box2DProcessing(PApplet parent) {
		this.parent = parent;
	}

	public void createWorld() {
		// Gravity starts at zero here, unlike the library, which sets (0, -10).
		world = new World(new Vec2());
		groundBody = world.createBody(new BodyDef());
	}

	public void setGravity(float x, float y) {
		world.setGravity(new Vec2(x, y));
	}

	// The sketch's beginContact(Contact) and endContact(Contact) hear the world's contacts
	public void listenForCollisions() {
		world.setContactListener(new ContactListener() {
			public void beginContact(Contact c) {
				call("beginContact", c);
			}

			public void endContact(Contact c) {
				call("endContact", c);
			}

			public void preSolve(Contact c, Manifold m) {}

			public void postSolve(Contact c, ContactImpulse i) {}
		});
	}

	void call(String name, Contact c) {
		try {
			Method m = parent.getClass().getMethod(name, Contact.class);
			m.invoke(parent, c);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void step() {
		world.step(TIME_STEP, 8, 3);
	}

	/**
	 * There is no offset to the screen centre, unlike the library.
	 */
	public Vec2 coordPixelsToWorld(float x, float y) {
		return new Vec2(x / SCALE, -y / SCALE);
	}

	public Vec2 coordPixelsToWorld(Vec2 v) {
		return coordPixelsToWorld(v.x, v.y);
	}

	public float scalarPixelsToWorld(float v) {
		return v / SCALE;
	}

	public Vec2 getBodyPixelCoord(Body b) {
		Vec2 p = b.getPosition();
		return new Vec2(p.x * SCALE, -p.y * SCALE);
	}

	public Body createBody(BodyDef bd) {
		return world.createBody(bd);
	}

	public Joint createJoint(JointDef jd) {
		return world.createJoint(jd);
	}

	public Body getGroundBody() {
		return groundBody;
	}

	public void destroyBody(Body b) {
		world.destroyBody(b);
	}
}
