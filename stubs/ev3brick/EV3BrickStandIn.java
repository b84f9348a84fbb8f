/*
 * Stand-in for the EV3 brick, a device these machines lack. leJOS's own classes (Button, LCD,
 * MotorPort, SensorPort, the regulated motors and the EV3 sensors) run on it unchanged.
 * install() must run before anything touches BrickFinder, so that leJOS never searches the
 * network for a brick.
 *
 * It gives only what leJOS asks of it for this program: motor ports whose regulator turns the
 * tacho count over time at the set speed, a touch sensor that reads pressed, an ultrasonic
 * sensor that reads a fixed 2.9, an infrared sensor that reads a fixed distance above 26, an LCD
 * that prints the strings drawn on it, and keys whose listeners get keyPressed then keyReleased
 * for each line (UP, DOWN, LEFT, RIGHT, ENTER, ESCAPE) read from the given input. Every other member returns a default (true
 * for a boolean, so setting a mode or type succeeds).
 */
package ev3brick;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lejos.hardware.Brick;
import lejos.hardware.BrickFinder;
import lejos.hardware.Key;
import lejos.hardware.KeyListener;
import lejos.hardware.Keys;
import lejos.hardware.LED;
import lejos.hardware.lcd.GraphicsLCD;
import lejos.hardware.lcd.TextLCD;
import lejos.hardware.motor.MotorRegulator;
import lejos.hardware.port.AnalogPort;
import lejos.hardware.port.Port;
import lejos.hardware.port.TachoMotorPort;
import lejos.hardware.port.UARTPort;

public class EV3BrickStandIn {

	/** Raw readings: the ultrasonic sensor reports mm * 0.001, the infrared sensor whole units. */
	static final int ULTRASONIC_RAW = 2900;
	static final byte INFRARED_RAW = 40;
	/** Pin 6 above 2.5 V reads as a pressed touch sensor. */
	static final float TOUCH_PIN6 = 5.0f;

	private final Map<String, Key> keys = new LinkedHashMap<String, Key>();

	/** Installs the stand-in as leJOS's default brick and reads key lines from the input. */
	public static void install(InputStream keyLines) {
		final EV3BrickStandIn brick = new EV3BrickStandIn();
		BrickFinder.setDefault(as(Brick.class, brick));
		Thread reader = new Thread(() -> brick.readKeys(keyLines), "EV3 keys");
		reader.setDaemon(true);
		reader.start();
	}

	private EV3BrickStandIn() {
		String[] names = { "Up", "Enter", "Down", "Right", "Left", "Escape" };
		for (int i = 0; i < names.length; i++) {
			StandInKey key = new StandInKey(1 << i, names[i]);
			key.self = as(Key.class, key);
			keys.put(names[i].toUpperCase(), key.self);
		}
	}

	private void readKeys(InputStream in) {
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = lines.readLine()) != null) {
				Key key = keys.get(line.trim().toUpperCase());
				if (key != null) {
					((StandInKey) handler(key)).press();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// --- Brick ---

	public Port getPort(String name) {
		return as(Port.class, new StandInPort(name));
	}

	public Key getKey(String name) {
		return keys.get(name.toUpperCase());
	}

	public Keys getKeys() {
		return as(Keys.class, new Object());
	}

	public LED getLED() {
		return as(LED.class, new Object());
	}

	public TextLCD getTextLCD() {
		return as(TextLCD.class, new Screen());
	}

	public GraphicsLCD getGraphicsLCD() {
		return as(GraphicsLCD.class, new Screen());
	}

	static class Screen {
		public int getWidth() {
			return 178;
		}

		public int getHeight() {
			return 128;
		}

		public void drawString(String text, int x, int y, int anchor) {
			System.out.println("[EV3 LCD] " + text);
		}

		public void drawString(String text, int x, int y) {
			System.out.println("[EV3 LCD] " + text);
		}

		public void drawString(String text, int x, int y, boolean inverted) {
			System.out.println("[EV3 LCD] " + text);
		}
	}

	static class StandInKey {
		final int id;
		final String name;
		final List<KeyListener> listeners = new ArrayList<KeyListener>();
		Key self;

		StandInKey(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public synchronized void addKeyListener(KeyListener listener) {
			listeners.add(listener);
		}

		synchronized void press() {
			for (KeyListener l : listeners) {
				l.keyPressed(self);
			}
			for (KeyListener l : listeners) {
				l.keyReleased(self);
			}
		}
	}

	static class StandInPort {
		final String name;

		StandInPort(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Object open(Class<?> type) {
			if (type == TachoMotorPort.class) {
				final MotorRegulator regulator = as(MotorRegulator.class, new Regulator());
				return as(TachoMotorPort.class, new Object() {
					@SuppressWarnings("unused")
					public MotorRegulator getRegulator() {
						return regulator;
					}
				});
			}
			if (type == AnalogPort.class) {
				return as(AnalogPort.class, new Object() {
					@SuppressWarnings("unused")
					public float getPin6() {
						return TOUCH_PIN6;
					}
				});
			}
			if (type == UARTPort.class) {
				return as(UARTPort.class, new Object() {
					@SuppressWarnings("unused")
					public int getShort() {
						return ULTRASONIC_RAW;
					}

					@SuppressWarnings("unused")
					public byte getByte() {
						return INFRARED_RAW;
					}
				});
			}
			throw new UnsupportedOperationException(type.getName() + " on port " + name);
		}
	}

	/**
	 * Turns the tacho count over time: towards a limit, endlessly forward (limit Integer.MAX_VALUE)
	 * or backward (-Integer.MAX_VALUE), or not at all for speed 0 (stop).
	 */
	static class Regulator {
		private double position;
		private double target;
		private double speed;
		private boolean moving;
		private long since;

		private synchronized void update() {
			if (!moving) {
				return;
			}
			long now = System.nanoTime();
			double step = speed * (now - since) / 1e9;
			since = now;
			if (Math.abs(target - position) <= step) {
				position = target;
				moving = false;
				notifyAll();
			} else {
				position += Math.signum(target - position) * step;
			}
		}

		public synchronized void newMove(float speed, int acceleration, int limit, boolean hold, boolean waitComplete) {
			update();
			this.speed = Math.abs(speed);
			target = limit == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY
					: limit == -Integer.MAX_VALUE ? Double.NEGATIVE_INFINITY : limit;
			moving = speed != 0 && target != position;
			since = System.nanoTime();
			notifyAll();
			if (waitComplete) {
				waitComplete();
			}
		}

		public synchronized void waitComplete() {
			while (moving) {
				try {
					wait(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				update();
			}
		}

		public synchronized boolean isMoving() {
			update();
			return moving;
		}

		public synchronized int getTachoCount() {
			update();
			return (int) Math.round(position);
		}

		public synchronized float getPosition() {
			update();
			return (float) position;
		}
	}

	private static Object handler(Object proxy) {
		return ((Forward) Proxy.getInvocationHandler(proxy)).target;
	}

	/** A proxy of the type that calls the target's method of the same name and parameters. */
	static <T> T as(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Forward(target)));
	}

	static class Forward implements java.lang.reflect.InvocationHandler {
		final Object target;

		Forward(Object target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getName().equals("equals") && m.getParameterCount() == 1) {
				return proxy == args[0];
			}
			Method own;
			try {
				own = target.getClass().getMethod(m.getName(), m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				Class<?> r = m.getReturnType();
				if (r == boolean.class) {
					return true;
				}
				return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
			}
			own.setAccessible(true);
			try {
				return own.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
