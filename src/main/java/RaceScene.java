/*
 * Runs a kart race as static state: node slot 0 holds the course and slots 1 and up hold karts, so
 * kart id n lives at slot n+1. startRace places the karts and gives each a controller. update
 * steps each kart's action, runs physics in sub-steps, ranks finishers and moves the camera.
 * render draws the gauge, the visible nodes from far to near, the collision effects and then 2D
 * labels. writeState/writeFlagBit and readState move race time, kart states, collision bits and
 * effects through byte buffers. init must run before startRace, which fills tanTable.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class RaceScene {
   
	/**
	 * Viewport rectangle set by configureView; used for the gauge, label projection and the
	 * empty-scene clear.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	public static TextFont font;
	/**
	 * Font height plus a 2-pixel gap; a kart's tag is drawn this far above its progress bar.
	 */
	private static int lineHeight;
	/**
	 * Mode 2 skips local simulation and only reacts to received collision bits; in mode 1, karts
	 * up to humanCount get an IntRegister controller.
	 */
	private static int mode;
	private static int elapsedMs = 0;
	private static int carCount = 0;
	/**
	 * Slot 0 is the course and slots 1 to carCount-1 are karts; the fixed capacity of 10 allows at
	 * most 9 karts.
	 */
	private static Node3D[] cars = new Node3D[10];
	/**
	 * Camera distance per node slot, written by sortVisible and read by the 3D and label passes.
	 */
	private static float[] carDistances = new float[10];
	private static int visibleCount;
	/**
	 * Slot 0 always holds the course; the other entries are visible karts, ordered farthest first.
	 */
	private static int[] visibleOrder = new int[10];
	private static final float[] projectedPoint = new float[4];
	/**
	 * Kart id of the player, or -1 after resetRace.
	 */
	private static int currentIndex = 0;
	private static FlagSet driver = new FlagSet();
	private static Graphics3D graphics3D = null;
	/**
	 * The camera behaviour run each frame: 0 chases a kart, 1 eases toward the target values.
	 */
	private static int cameraState;
	/**
	 * A requested camera behaviour that updateCamera has not applied yet; -1 means none.
	 */
	private static int cameraMode;
	/**
	 * Kart id the camera follows, or -1 for the course overview.
	 */
	private static int focusIndex;
	private static float camX;
	private static float camY;
	private static float camZ;
	private static float camDistance;
	private static float camAngle;
	/**
	 * Added to camAngle whenever the angle is read; it grows by angleRate once the follow camera
	 * reaches its target angle, which makes a slow orbit.
	 */
	private static float angleOffset;
	private static float angleRate;
	private static float camZoom;
	private static float targetX;
	private static float targetY;
	private static float targetZ;
	private static float targetAngle;
	private static float targetZoom;
	private static float targetDistance;
	private static int effectCount;
	/**
	 * Per kart id, the index of the last effect already written for that kart by writeEffects; -1
	 * means none yet.
	 */
	private static int[] effectIndices = new int[10];
	private static Effect[] effects = null;
	/**
	 * flagBits holds collision bits by kart id for the current step; pendingBits keeps them until
	 * writeFlagBit sends and clears each kart's bit.
	 */
	private static int flagBits;
	private static int pendingBits;
	private static boolean collided;
	/**
	 * Shared one-element read/write cursor, so the methods using it stay synchronized.
	 */
	private static final int[] offsetHolder = new int[1];
	private static int rankCount;
	/**
	 * Kart ids in finishing order; only the first rankCount entries are valid.
	 */
	private static final int[] ranking = new int[10];
	/**
	 * Indexed by the number of finished karts: tangents of angles from 30 to 90 degrees. With 4
	 * karts the entries are tan 30, 45, 60, 75 and 90 degrees.
	 */
	private static float[] tanTable;
    public static volatile boolean stopped;
    private static float settleTimer;
	
	/**
	 * Creates the 5-slot pool and the shared sprite and transforms on the first call only; every
	 * call clears all cursors and the live count.
	 */
	private static void initEffects() {
		if(effects==null) {
			effects = new Effect[5];
			for (int i=0; i<effects.length; i++) {
				effects[i] = new Effect();
			}
			Effect.sprite = GameAssets.getSpriteTemplate(2);
			Effect.bodyTrans = new AffineTrans();
			Effect.scaleTrans = new AffineTrans();
		}
		for(int i=0; i<effectIndices.length; i++) {
			effectIndices[i] = -1;
		}
		effectCount = 0;
	}
	
	/**
	 * The energy is scaled by 4e-5, so addEffect only spawns an effect above 25000 and caps its
	 * size at 75000. Node indexes become kart ids; the course, node 0, maps to -1 and markBit
	 * ignores it.
	 */
	public static void queueEffects(int nodeA, int nodeB, float x, float y, float z, float energy) {
		collided = true;
		addEffect(x, y, z, energy * 4.0E-5F);
		markBit(toKartIndex(nodeA));
		markBit(toKartIndex(nodeB));
	}
	
	/**
	 * Sets the kart's bit, then copies every bit of this step into pendingBits.
	 */
	private static final void markBit(int index) {
		if(index>=0) {
			flagBits |= (1<<index);
			pendingBits |= flagBits;
		}
	}
	
	private static final boolean isBitSet(int bit) {
		return ((flagBits&(1<<bit))!=0);
	}
	
	/**
	 * Ages the live effects; an expired one is removed in place and the loop checks the same slot
	 * again.
	 */
	private static void updateEffects(float dt) {
		synchronized(effects) {
			int i = 0;
			while(i<effectCount) {
				Effect effect = effects[i];
				if(effect.isExpired()) {
					// the next effect moves into slot i, so i stays
					removeEffect(i);
				}
				else {
					effect.advance(dt);
					i++;
				}
			}
		}
	}
	
	/**
	 * Shifts later effects down one slot and parks the removed object at the end, so the pool
	 * keeps all its objects. Every kart cursor then drops by one, never below -1; a cursor of 2
	 * becomes 1.
	 */
	private static void removeEffect(int index) {
		int lastIndex = effectCount-1;
		if(index<lastIndex) {
			Effect removed = effects[index];
			System.arraycopy(effects, index+1, effects, index, lastIndex-index);
			effects[lastIndex] = removed;
		}
		effectCount--;
		for(int i=0; i<getKartCount(); i++) {
			if(--effectIndices[i]<0) {
				effectIndices[i] = -1;
			}
		}
	}
	
	/**
	 * Ignored when the pool is full or the size is 1 or less; the next free slot is reused.
	 */
	private static void addEffect(float x, float y, float z, float s) {
		synchronized(effects) {
			if(effectCount<effects.length&&s>1.0F) {
				if(s>3.0F) {
					s = 3.0F;
				}
				effects[effectCount].start(x, y, z, s);
				effectCount++;
			}
		}
	}
	
	/**
	 * Writes a count byte for the effects after this kart's cursor, then four encoded ints for
	 * each, and moves the cursor to the last one. With effectCount 3 and cursor 0, it writes 2
	 * effects (1 and 2) and the cursor becomes 2.
	 */
	private static void writeEffects(int index, int[] offset, byte[] buffer) {
		synchronized(effects) {
			int effectIndex = effectIndices[index];
			int remaining = (effectCount-effectIndex)-1;
			buffer[offset[0]++] = (byte)remaining;
			while(remaining>0) {
				effectIndex++;
				MathUtil.writeInt(buffer, offset, MathUtil.encode(effects[effectIndex].startX));
				MathUtil.writeInt(buffer, offset, MathUtil.encode(effects[effectIndex].startY));
				MathUtil.writeInt(buffer, offset, MathUtil.encode(effects[effectIndex].startZ));
				MathUtil.writeInt(buffer, offset, MathUtil.encode(effects[effectIndex].scale));
				remaining--;
			}
			effectIndices[index] = effectIndex;
		}
	}
	
	/**
	 * Mirror of writeEffects. Java evaluates arguments left to right, so the reads match x, y, z,
	 * scale. Each effect goes through addEffect, so the same size threshold and cap apply.
	 */
	private static void readEffects(int[] offset, byte[] buffer) {
		int count = buffer[offset[0]++];
		while(count-->0) {
			addEffect(MathUtil.decode(MathUtil.readInt(buffer, offset)), MathUtil.decode(MathUtil.readInt(buffer, offset)), MathUtil.decode(MathUtil.readInt(buffer, offset)), MathUtil.decode(MathUtil.readInt(buffer, offset)));
		}
	}
	
	private static void drawEffects(Graphics3D graphics3D) {
		synchronized(effects) {
			int i = 0;
			for(; i<effectCount; i++) {
				effects[i].draw(graphics3D);
			}
		}
	}
	
	/**
	 * Graphics3D is created only once. The 10-entry tanTable must exist before startRace fills it.
	 */
	public static synchronized void init(TextFont f) {
		if(graphics3D==null) {
			graphics3D = new Graphics3D();
		}
		font = f;
		lineHeight = f.getHeight()+2;
		tanTable = new float[10];
		resetCamera();
		initEffects();
	}
	
	/**
	 * With a player kart, the camera starts close at the kart's position and heading; otherwise it
	 * looks at the origin from a distance of 75.
	 */
	public static void resetCamera() {
		Kart car;
		if(carCount>0&&currentIndex>=0) {
			car = getCar(currentIndex);
			camX = car.getPosX();
			camY = car.getPosY();
			camZ = 2.0F;
			camAngle = car.getHeading();
			camDistance = 20F;
			camZoom = 10F;
		}
		else {
			camZ = 0.0F;
			camY = 0.0F;
			camX = 0.0F;
			camAngle = 0.0F;
			camDistance = 75F;
			camZoom = 10F;
		}
		angleOffset = 0.0F;
		angleRate = 0.0F;
	}
	
	
	public static synchronized void configureView(int height) {
		viewX = 0;
		viewY = 0;
		viewWidth = GameLoop.getWidth();
		viewHeight = GameLoop.getHeight();
        // Scales a 60-degree vertical view by height/viewHeight: a height of half the screen gives
        // 30 degrees. The near plane is 1 and the far plane 195.
        float fovY = 60.0F*height/viewHeight;
        CameraController.setupPerspective(fovY, viewX, viewY, viewWidth, viewHeight, 1F, 195F);
	}
	
	public static synchronized int getElapsed() {
		return elapsedMs;
	}
	
	public static synchronized void resetRace() {
		carCount = 0;
		currentIndex = -1;
	}
	
	/**
	 * Appends without a bounds check beyond the array's own.
	 */
	public static synchronized void addCar(Node3D c) {
		cars[carCount++] = c;
	}
	
	public static synchronized void setCourse(Ball ball) {
		cars[0] = ball;
		if(carCount<=0) {
			carCount = 1;
		}
	}
	
	/**
	 * Reads grip and tint from the course, so setCourse must come first; carCount grows to cover
	 * the slot.
	 */
	public static synchronized void setVehicle(Kart car, int cadId) {
		int index = toNodeIndex(cadId);
		cars[index] = car;
		Ball course = getCourse();
		car.setGrip(course.grip);
		car.setTint(course.color);
		if(carCount<=index) {
			carCount = index+1;
		}
	}
	
	/**
	 * Places the karts evenly on a circle of radius course radius minus 5.7, at angle
	 * 2πi/kartCount; with 4 karts this gives 90, 180, 270 and 360 degrees. Heading is π plus that
	 * angle. Controllers: none in mode 2, driver flags for the player, IntRegister for the humans
	 * in mode 1, chase AI otherwise.
	 */
	public static synchronized void startRace(int mineCadId, int gameMode, int humanCount) {
		mode = gameMode;
		collided = false;
		rankCount = 0;
		stopped = false;
		currentIndex = mineCadId;
		int playerNode = toNodeIndex(currentIndex);
		int kartCount = carCount-1;
		Ball ball = getCourse();
		float ground = ball.grip;
		int color = ball.color;
		float distance = ball.radius-5.7F;
		for(int i=1; i<carCount; i++) {
			Kart car = (Kart)cars[i];
			float rad = (6.2831855F*i)/kartCount;
			float x = distance*(float)Math.sin(rad);
			float z = distance*(float)Math.cos(rad);
			car.state[0] = (3.1415927F+rad);
			car.state[3] = x;
			car.state[4] = z;
			car.setGrip(ground);
			car.setTint(color);
			if(mode==2) {
				car.control = null;
			}
			else if(playerNode==i) {
				car.control = driver;
			}
			else if(mode==1&&i<=humanCount) {
				car.control = new IntRegister(i-playerNode-1);
			}
			else {
				car.control = new ChaseAiController();
			}
		}
		initEffects();
		// Fills kartCount+1 entries, so a full field of finishers maps to 90 degrees.
		int lastCarIndex = getKartCount();
		for(int i=0; i<=lastCarIndex; i++) {
			float angle = MathUtil.toRadians(30.0F+(60.0F*i)/lastCarIndex);
			tanTable[i] = (float)(Math.sin(angle)/Math.cos(angle));
		}
		elapsedMs = 0;
		flagBits = 0;
		pendingBits = 0;
	}
	
	public static final synchronized int getMode() {
		return mode;
	}
	
	public static final int toNodeIndex(int i) {
		return i+1;
	}

	public static final int toKartIndex(int i) {
		return i-1;
	}

	public static void setDriverInput(boolean active, int code) {
		driver.setFlags(active, code);
	}
	
	/**
	 * Evaluates the driver flags with no kart and zero time, only to read the current input.
	 */
	public static int getDriverInput() {
		return driver.evaluate(null, 0.0F);
	}
	
	public static void resetDriver() {
		driver.clear();
	}
	
	public static Kart getCurrentCar() {
		Kart car = null;
		if(currentIndex>=0) {
			car = getCar(currentIndex);
		}
		return car;
	}
	
	public static Kart getCar(int cadId) {
		return (Kart)cars[toNodeIndex(cadId)];
	}
	
	public static int getPlayerNodeIndex() {
		return toNodeIndex(currentIndex);
	}
	
	public static int getCurrentIndex() {
		return currentIndex;
	}
	
	public static Ball getCourse() {
		return (Ball)cars[0];
	}
	
	public static int getCarCount() {
		return carCount;
	}
	
	public static int getKartCount() {
		return carCount-1;
	}
	
	public static boolean hasCollided() {
		return collided;
	}
	
	/**
	 * The view cone widens as more karts finish. self.viewTan is set before each isInView call,
	 * and the search stops once out is full.
	 */
	public static int findKartsInView(Kart self, int[] out) {
		int count = 0;
		float viewTan = tanTable[getRankCount()];
		for(int i=0; i<getKartCount()&&count<out.length; i++) {
			Kart other = getCar(i);
			if(!other.equals(self)) {
				self.viewTan = viewTan;
				if(self.isInView(other.state[3], other.state[4])) {
					out[count++] = i;
				}
			}
		}
		return count;
	}
	
	public static int getRankCount() {
		return rankCount;
	}
	
	public static int[] getRanking() {
		return ranking;
	}
	
	/**
	 * Returns the first kart id not yet finished, or -1 if all are finished.
	 */
	public static int findUnfinished() {
		int index = -1;
		for(int i=0; i<getKartCount(); i++) {
			if(!getCar(i).finished) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public static void computeRanking() {
		Random random = new Random();
		int lastCarIndex = getKartCount();
		if(!stopped) {
			int currentIndex;
			Kart current = getCar(currentIndex = getCurrentIndex());
			current.setFinishTime(elapsedMs/1000.0F);
			insertRank(currentIndex);
		}
		Kart last = getCar(ranking[rankCount-1]);
		float lastTime = last.finishTime;
		while(rankCount<lastCarIndex) {
			int bestIndex = -1;
			float bestRatio = -1.0F;
			for(int i=0; i<lastCarIndex; i++) {
				Kart kart = getCar(i);
				if(!kart.finished&&kart.getDamageRatio(false)>bestRatio) {
					bestIndex = i;
					bestRatio = kart.getDamageRatio(true);
				}
			}
			if(bestIndex<0) {
				break;
			}
			lastTime += random.nextFloat()*90F*(0.8F-bestRatio)/0.8F;
			getCar(bestIndex).setFinishTime(lastTime);
			insertRank(bestIndex);
		}
		AppContext.reportRanking(rankCount, ranking);
	}
	
	/**
	 * Insertion from the end: later times shift up one slot. On equal times the new kart goes
	 * behind only if its damage ratio is lower. Example: [A 10s, B 20s], insert C 15s, gives A, C,
	 * B.
	 */
	private static void insertRank(int cadId) {
		Kart car = getCar(cadId);
		float time1 = car.finishTime;
		int i = rankCount;
		while(i>=0) {
			if(i==0) {
				ranking[0] = cadId;
				break;
			}
			Kart last = getCar(ranking[i-1]);
			float time2 = last.finishTime;
			if(MathUtil.nearlyEqual(time1, time2)) {
				if(car.getDamageRatio(false)<last.getDamageRatio(false)) {
					ranking[i] = cadId;
					break;
				}
				ranking[i] = ranking[i-1];
			}
			else if(time1>time2) {
				ranking[i] = cadId;
				break;
			}
			else {
				ranking[i] = ranking[i-1];
			}
			i--;
		}
		rankCount++;
	}
	
	/**
	 * While racing, toggles between the player and the overview. When stopped, cycles through kart
	 * 0, 1, and so on up to the last kart, then the overview, then kart 0 again.
	 */
	public static synchronized void advanceFocus() {
		int aimIdx;
		if(!stopped) {
			aimIdx = focusIndex<0?getCurrentIndex():-1;
		}
		else {
			aimIdx = focusIndex<0?0:focusIndex<(getKartCount()-1)?focusIndex+1:-1;
		}
		updateFocus(aimIdx);
	}
	
	public static synchronized void updateFocus(int idx) {
		if(idx<0) {
			setCamera(10F, getCourse().radius);
		}
		else {
			focusCar(idx);
		}
	}
	
	public static synchronized void stop() {
		stopped = true;
	}
	
	public static synchronized float getCamAngle() {
		return camAngle+angleOffset;
	}
	
	public static synchronized void setAngleRate(float f) {
		angleRate = f;
	}
	
	/**
	 * Folds the orbit offset into camAngle, then requests an eased move to the origin that keeps
	 * the current angle.
	 */
	public static synchronized void setCamera(float zoom, float dist) {
		focusIndex = -1;
		camAngle = getCamAngle();
		angleOffset = 0.0F;
		setCameraTarget(0.0F, 0.0F, 0.0F, zoom, dist, camAngle);
	}
	
	/**
	 * Requests mode 0; the settle timer restarts so updateCamera eases toward the kart before
	 * chasing it.
	 */
	public static synchronized void focusCar(int cadId) {
		cameraMode = 0;
		focusIndex = cadId;
		camAngle = getCamAngle();
		angleOffset = 0.0F;
		resetTimer();
	}
	
	public static synchronized void setCameraTarget(float x, float y, float z, float zoom, float dist, float angle) {
		cameraMode = 1;
		setTargets(x, y, z, zoom, dist, angle);
	}
	
	/**
	 * Turns by diff·π/2·ratio, at least 2π/1000 per call, and snaps when that would overshoot.
	 * With diff 1 rad and ratio 0.1, the turn is 0.157. The orbit offset only advances after the
	 * snap.
	 */
	private static void updateFollow(float ratio) {
		float diff = MathUtil.wrapAngle(camAngle-targetAngle);
		float change = diff*1.5707964F*ratio;
		if(Math.abs(change)<0.0062831854F) {
			change = 0.0062831854F*(change>=0.0F?1.0F:-1.0F);
		}
		if(Math.abs(change)<Math.abs(diff)) {
			camAngle -= change;
		}
		else {
			camAngle = targetAngle;
			angleOffset -= angleRate*ratio;
		}
		camDistance = MathUtil.approach(ratio, camDistance, targetDistance, 3F);
		camX = MathUtil.approach(ratio, camX, targetX, 3F);
		camY = MathUtil.approach(ratio, camY, targetY, 3F);
		camZ = MathUtil.approach(ratio, camZ, targetZ, 3F);
		camZoom = MathUtil.approach(ratio, camZoom, targetZoom, 3F);
	}
	
	/**
	 * Turns only when |speed| exceeds 0.5, with the same step rule as updateFollow. The position
	 * snaps to the kart. The speed-based distance is limited by the room behind the kart; when it
	 * is limited, zoom comes from computeRadius.
	 */
	private static void updateChase(float dt) {
		Kart car = getCar(focusIndex);
		float x = car.getPosX();
		float y = car.getPosY();
		float speed = 0.0F;
		if(Math.abs(speed = car.getSpeed())>0.5F) {
			float carAngle = computeCarAngle(car);
			float diff = MathUtil.wrapAngle(camAngle-carAngle);
			float step = diff*1.5707964F*dt;
			if(Math.abs(step)<0.0062831854F) {
				step = 0.0062831854F*(step>=0.0F?1.0F:-1.0F);
			}
			if(Math.abs(step)<Math.abs(diff)) {
				camAngle -= step;
			}
			else {
				camAngle = carAngle;
			}
		}
		camX = x;
		camY = y;
		camZ = 2.0F;
		float dist = computeDistance(car);
		float angle = computeTargetAngle(camAngle, x, y);
		float zoom = 1.0F;
		if(dist>angle) {
			zoom = computeRadius(dist, angle);
			dist = angle;
		}
		camDistance = MathUtil.approach(dt, camDistance, dist, 5F);
		camZoom = MathUtil.approach(dt, camZoom, zoom, 5F);
	}
	
	/**
	 * Course distance from (x,y) along the direction opposite the given angle, minus 1 as a
	 * margin.
	 */
	private static float computeTargetAngle(float carAngle, float x, float y) {
		return getCourse().distanceAlongRay(x, y, carAngle+3.1415927F)-1F;
	}
	
	/**
	 * sqrt(e² + (1-camZ)² - angle²); with camZ 2, e 5 and angle 3, this gives sqrt(17) ≈ 4.12.
	 */
	private static float computeRadius(float e, float angle) {
		float dz = 1.0F-camZ;
		float distSq = e*e+dz*dz;
		return (float)Math.sqrt(distSq-angle*angle);
	}
	
	/**
	 * Flips the heading by π when reversing faster than 0.5, so the camera stays behind the
	 * direction of travel.
	 */
	private static float computeCarAngle(Kart kart) {
		float angle = kart.getHeading();
		if(kart.getSpeed()<-0.5F) {
			angle += 3.1415927F;
		}
		return angle;
	}
	
	/**
	 * A pending mode 0 eases toward the kart until it is settled (3 s or within 0.1), then
	 * switches to chase and takes camDistance from the real eye position. Other pending modes
	 * apply at once.
	 */
	private static void updateCamera(float dt) {
		if(cameraMode!=-1) {
			if(cameraMode==0) {
				Kart car = getCar(focusIndex);
				float x = car.getPosX();
				float y = car.getPosY();
				float carAngle = computeCarAngle(car);
				float dist = computeTargetAngle(carAngle, x, y);
				float zoom = 1.0F;
				float angle = computeDistance(car);
				if(angle>dist) {
					zoom = computeRadius(angle, dist);
					angle = dist;
				}
				setTargets(x, y, 2F, zoom, angle, carAngle);
				cameraState = 1;
				if(checkSettled(dt)) {
					cameraState = cameraMode;
					cameraMode = -1;
					float dx = x-CameraController.getEyeX();
					float dy = y-CameraController.getEyeZ();
					camDistance = (float)Math.sqrt(dx*dx+dy*dy);
				}
			}
			else {
				cameraState = cameraMode;
				cameraMode = -1;
			}
		}
		switch(cameraState) {
		case 0:
			updateChase(dt);
			break;
		case 1:
			updateFollow(dt);
		default:
			break;
		}
	}
	
	/**
	 * A squared distance of 0.01 or less means within 0.1 units; the timer bounds the wait at 3 s.
	 */
	private static boolean checkSettled(float dt) {
		float dx = camX-targetX;
		float dy = camY-targetY;
		float dz = camZ-targetZ;
		float distSq = dx*dx+dy*dy+dz*dz;
		settleTimer += dt;
		if(settleTimer>=3.0F||distSq<=0.010000001F) {
			return true;
		}
		return false;
	}
	
	private static void resetTimer() {
		settleTimer = 0.0F;
	}
	
	private static void setTargets(float x, float y, float z, float zoom, float dist, float angle) {
		targetX = x;
		targetY = y;
		targetZ = z;
		targetZoom = zoom;
		targetDistance = dist;
		targetAngle = angle;
	}
	
	/**
	 * Going forward the distance is 5+0.2·speed, capped at 9 from speed 20 up; otherwise it is
	 * 5-0.2·speed, so speed -10 gives 7.
	 */
	private static float computeDistance(Kart kart) {
		float speed;
		float result;
		if((speed = kart.getSpeed())>0.0F) {
			if((result = 5.0F+speed*0.2F)>9F) {
				result = 9F;
			}
		}
		else if((result = 5.0F-speed*0.2F)<3F) {
			result = 3F;
		}
		return result;
	}
	
	/**
	 * Does nothing when no time passed or no nodes exist. In mode 2 it only vibrates on received
	 * bits. Otherwise the physics loop lets PhysicsSolver report the time it used, re-advancing
	 * each kart over the remaining time from a backup, until under 10 ms is left.
	 */
	public static synchronized void update(int elapsedMs) {
		if(elapsedMs>0&&carCount>0) {
			float dt = elapsedMs/1000.0F;
			updateEffects(dt);
			if(mode!=2) {
				// Cleared so the vibration check sees only the bits marked during this step.
				flagBits = 0;
				for(int i=1; i<carCount; i++) {
					Kart car;
					(car = (Kart)cars[i]).updateAction(dt);
					car.clearCollisionFlags();
				}
				float t = 0.0F;
				for(float remaining; (remaining = dt-t)>0.01F; t += PhysicsSolver.solve(cars, carCount, remaining)) {
					for(int i=0; i<carCount-1; i++) {
						Kart car = getCar(i);
						car.backupState();
						car.advance(remaining, false);
					}
				}
				updateRanking(dt);
				RaceScene.elapsedMs += elapsedMs;
				updateCamera(dt);
				if(isBitSet(getCurrentIndex())) {
					SoundManager.vibrate(true);
				}
			}
			else if(flagBits!=0) {
				SoundManager.vibrate(true);
				flagBits = 0;
			}
		}
	}
	
	/**
	 * Ticks each kart's progress. A kart whose finished flag changes is ranked, and the ranking is
	 * reported once per call.
	 */
	private static void updateRanking(float dt) {
		int lastIndex = carCount-1;
		boolean shouldSort = false;
		int i = 0;
		while(i<lastIndex) {
			Kart car = getCar(i);
			boolean wasFinished = car.finished;
			car.tickProgress(dt);
			if(wasFinished!=car.finished) {
				insertRank(i);
				shouldSort = true;
			}
			i++;
		}
		if(shouldSort) {
			AppContext.reportRanking(rankCount, ranking);
		}
	}
	
	public static synchronized void render(Graphics g) {
		if(carCount>0) {
			// The world's second axis is vertical, so the camera gets camZ as height and camY as
			// depth.
			CameraController.orbit(camX, camZ, camY, MathUtil.toDegrees(getCamAngle()), camDistance, camZoom);
			Ball course = getCourse();
			course.drawGauge(g, viewX, viewY, viewWidth, viewHeight);
			try {
				graphics3D.bind(g);
				sortVisible();
				drawCars3D(graphics3D);
				drawEffects(graphics3D);
				graphics3D.flush();
			}
			catch(RuntimeException e) {
				throw e;
			}
			catch (Exception e) {}
			finally {          
				graphics3D.release(g);
			}
			if(currentIndex>=0) {
				drawLabels(g);
			}
		}
		else {
			g.setColor(0);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
		}
	}
	
	/**
	 * A kart counts as visible when it is beyond the near plane and its bearing lies within half
	 * the view angle plus its angular radius. Each is inserted before the first nearer entry, so
	 * distances 10, 30, 20 end up as 30, 20, 10: painter's order.
	 */
	private static void sortVisible() {
		visibleCount = 0;
		float camX = CameraController.getEyeX();
		float camY = CameraController.getEyeZ();
		float cameraDirection = MathUtil.wrapAngle(MathUtil.toRadians(CameraController.getYaw()));
		float halfFov = MathUtil.toRadians(CameraController.getFov()/2F);
		visibleOrder[visibleCount++] = 0;
		int i = 1;
		for(; i<carCount; i++) {
			Node3D car;
			float carX = (car = cars[i]).getPosX();
			float carY = car.getPosY();
			float actualRange = car.distanceTo(camX, camY);
			carDistances[i] = actualRange;
			float focusDiff = MathUtil.atan2(car.getBoundRadius(), actualRange);
			float direction = MathUtil.atan2(carX-camX, carY-camY);
			if(actualRange>CameraController.getNear()&&Math.abs(MathUtil.wrapAngle(direction-cameraDirection))<(halfFov+focusDiff)) {
				int insertAt = 1;
                while(insertAt<visibleCount) {
					float insertRange;
					if((insertRange = carDistances[visibleOrder[insertAt]])<actualRange) {
						for(int j=visibleCount; j>insertAt; j--) {
							visibleOrder[j] = visibleOrder[j-1];
						}
						break;
					}
					insertAt++;
				}
				visibleOrder[insertAt] = i;
				visibleCount++;
			}
		}
	}
	
	private static void drawCars3D(Graphics3D graphics3D) {
		for(int i=0; i<visibleCount; i++) {
			int carIndex = visibleOrder[i];
			Node3D car = cars[carIndex];
			car.render(graphics3D, carDistances[carIndex], MathUtil.toDegrees(MathUtil.wrapAngle(getCamAngle())));
		}
	}
	
	/**
	 * Skips the course and the player's kart. Bars appear within 40 units and tags within 20. Bar
	 * size shrinks with projected depth, clamped to 20–60 by 3–9 pixels. Fill is progress/0.8,
	 * capped at 1: progress 0.4 fills half. The border is 16711680 when the kart is disabled.
	 */
	private static void drawLabels(Graphics g) {
		int playerIndex = toNodeIndex(currentIndex);
		for(int i=1; i<visibleCount; i++) {
			int carIndex = visibleOrder[i];
			Kart car = (Kart)cars[carIndex];
			float distance = carDistances[carIndex];
			if(carIndex!=playerIndex&&distance<40F) {
				float progress = car.progress;
				ProjectionMath.setVector4(car.getPosX(), 0.5F+car.getHeight(), car.getPosY(), projectedPoint);
				CameraController.projectPoint(projectedPoint);
				float depthScale = 2.0F*(1.0F-projectedPoint[2]/projectedPoint[3]);
				ProjectionMath.projectToScreen(viewX, viewY, viewWidth, viewHeight, projectedPoint);
				int screenX = (int)projectedPoint[0];
				int screenY = (int)projectedPoint[1];
				if(!car.finished) {
					int barWidth = MathUtil.clamp((int)(depthScale*60F), 20, 60);
					int barHeight = MathUtil.clamp((int)(depthScale*9F), 3, 9);
					int barLeft = screenX-(barWidth>>1);
					int barTop = screenY-(barHeight>>1);
					float fillRatio = Math.min(progress/0.8F, 1.0F);
					int fillWidth = Math.min(barWidth, (int)(barWidth*fillRatio));
					int blinkAlpha = MathUtil.blendColor((int)(120F*(1.0F-fillRatio)), 255);
					int blinkColor = car.disabled?16711680:7779563;
					g.setColor(blinkColor);
					g.drawRect(barLeft-1, barTop-1, barWidth+1, barHeight+1);
					g.setColor(14147813);
					g.fillRect(barLeft+fillWidth, barTop, barWidth-fillWidth, barHeight);
					g.setColor(blinkAlpha);
					g.fillRect(barLeft, barTop, fillWidth, barHeight);
					// The tag moves above the bar; finished karts draw their tag at the projected
					// point itself.
					screenY = barTop-lineHeight;
				}
				String tag = car.tag;
				if(distance<20F&&tag!=null) {
					font.drawString(g, screenX-(font.stringWidth(tag)>>1), screenY, tag);
				}
			}
		}
	}
	
	/**
	 * Layout: elapsed ms, then each kart's state; returns the offset after the last byte written.
	 */
	public static synchronized int writeState(int offset, byte[] buffer) {
		offsetHolder[0] = offset;
		MathUtil.writeInt(buffer, offsetHolder, elapsedMs);
		for(int i=0; i<getKartCount(); i++) {
			getCar(i).writeState(offsetHolder, buffer);
		}
		return offsetHolder[0];
	}
	
	public static synchronized int writeFlagBit(int carIndex, int offset, byte[] buffer) {
		offsetHolder[0] = offset;
		int bit = 1<<carIndex;
		// Sends -1 or 0 for this kart's pending collision bit and clears it, so each bit is sent
		// once.
		buffer[offsetHolder[0]++] = (pendingBits&bit)!=0?(byte)-1:(byte)0;
		pendingBits &= ~bit;
		writeEffects(carIndex, offsetHolder, buffer);
		return offsetHolder[0];
	}
	
	/**
	 * Reads the writeState layout followed by the writeFlagBit layout. dt is the gap between the
	 * received time and the local time. A flag byte of -1 sign-extends to all bits, so isBitSet is
	 * true for every kart.
	 */
	public static synchronized int readState(int offset, byte[] buffer) {
		offsetHolder[0] = offset;
		int elapsed = MathUtil.readInt(buffer, offsetHolder);
		for(int i=0; i<getKartCount(); i++) {
			Kart car = getCar(i);
			car.readState(offsetHolder, buffer);
		}
		float dt = (elapsed-elapsedMs)/1000.0F;
		updateRanking(dt);
		flagBits = buffer[offsetHolder[0]++];
		readEffects(offsetHolder, buffer);
		updateCamera(dt);
		elapsedMs = elapsed;
		return offsetHolder[0];
	}
	
	public static void setLabel(int carIndex, String tag) {
		getCar(carIndex).tag = tag;
	}
	
	/**
	 * One collision burst. The sprite and transforms are static and shared, so effects must be
	 * drawn one at a time.
	 */
	private static final class Effect {
		
		/** Billboard sprite instance */
        public static BillboardSprite sprite;
        public static AffineTrans bodyTrans;
        public static AffineTrans scaleTrans;
        public float startX;
        public float startY;
        public float startZ;
        public float scale;
        public float age;
        
        public final void start(float x, float y, float z, float size) {
        	startX = x;
			startY = y;
			startZ = z;
			scale = size;
			age = 0.0F;
		}
        
        public final void advance(float dt) {
			age += dt;
		}
        
        /**
         * Expires once its age passes the sprite's duration.
         */
        public final boolean isExpired() {
			if(age>sprite.getDuration()) {
				return true;
			}
			return false;
		}
        
        public final void draw(Graphics3D graphics3D) {
			if(isExpired()) {
				return;
			}           
			bodyTrans.setIdentity();
			// The effect's y and z are swapped into the renderer's axes, as in render.
			bodyTrans.m03 = Render3D.toFixed(startX);
			bodyTrans.m13 = Render3D.toFixed(startZ);
			bodyTrans.m23 = Render3D.toFixed(startY);
			scaleTrans.setIdentity();
			// 4096 represents 1.0 in AffineTrans's fixed-point matrix, so this scales uniformly by
			// scale.
			scaleTrans.m00 = (int)(4096.0F*scale);
			scaleTrans.m11 = (int)(4096.0F*scale);
			scaleTrans.m22 = (int)(4096.0F*scale);
			bodyTrans.mul(scaleTrans);
			sprite.drawAt(graphics3D, bodyTrans, age);
		}
        
    }
	
}
