import javax.microedition.lcdui.Graphics;

/**
 * A versatile sprite object, managed by the game engine.
 * The individual sprite has a type indicating its behaviour/"script" which
 * defines how it will move and display itself. Every sprite has a parent,
 * which may also be null (top level sprite).
 * Sprites are drawn as animations or animation frames.
 */
public final class SpriteObject {
	/** Type of sprite, currently 1=animated, 2=text msg, 5=misc tweening object, 6=particle, 7=counter label */
	public int type;

	// Sprite position
	public int x, y;

	/** Default flags to apply when rendering sprite */
	public int flags;

	/** Sprite animation set */
	public SpriteRenderer animSet;

	/** Index of animation to play */
	public int animIndex;

	/** Index of the current frame to render */
	public int frameIndex;

	/** Number of engine ticks frame has been drawn */
	public int frameTimer;

	/** Pause before processing the sprite */
	public int delay;

	public int priority;

	/** Indicates whether the sprite is alive */
	public boolean active;

	/** This object's parent, or null for top-level objects */
	public SpriteObject parent;

	/** Parameters for this sprite, depends on object type */
	public int[] params;

	public SpriteObject() {
	}

	/** Creates a new sprite with the specified animation set */
	private SpriteObject(SpriteRenderer _animSet, int _x, int _y, SpriteObject p) {
		// Positions are 24.8 fixed point: screen pixel 10 is stored as 2560.
		x = (_x<<8);
		y = (_y<<8);
		animSet = _animSet;
		parent = p;
	}

	/** Retrieve flags to pass to rendering engine for a certain sprite */
	private int getRenderingFlags() {
		// Bit 0x10000 is removed because updateAnimated uses it to mean "keep looping", not as a
		// drawing flag.
		return flags & ~(0x10000);
	}

	/** Sets a new animation by index. If index changes, resets frame number and timer. */
	private void setAnimation(int index) {
		// An invalid index leaves the current animation untouched.
		if (index < 0 || index >= animSet.frames.length) {
			System.out.println("ERROR: Anim out of range !");
			return;
		}
		if ( index != animIndex ) {
			animIndex = index;
			frameIndex = frameTimer = 0;
		}
	}

	/** Returns true if current frame of animation is already the last. */
	private boolean isAnimationDone() {
		// Done means the last frame and, unless that frame's duration is 0, its last tick
		// (frameTimer == duration - 1).
		if (frameIndex != animSet.getFrameCount(animIndex) - 1) {
			return false;
		}
		int duration;
		if ((duration = animSet.getFrameDuration(animIndex, frameIndex)) != 0
				&& frameTimer != duration - 1) {
			return false;
		}
		return true;
	}

	/** Paints the object at the coordinates specified in x,y. */
	private void paintAtPosition(Graphics g) {
		if (animSet == null) {
			return;
		}

		// find absolute position of sprite
		int absoluteX = x, absoluteY = y;
		// Parent offsets are summed in fixed point before conversion, so a child moves with all of
		// its ancestors.
		for (SpriteObject p = parent; p != null; p = p.parent) {
			absoluteX += p.x;
			absoluteY += p.y;
		}

		// paint sprite frame according to predefined animation
		int renderX = toScreenX(absoluteX) + 0;
		int renderY = toScreenY(absoluteY) + 0;
		int renderFlags = getRenderingFlags();
		// A non-negative timer draws one frame. A negative timer draws the whole animation, or a
		// raw frame if animIndex is negative.
		if (frameTimer >= 0) {
			animSet.drawAnimationFrame(g, animIndex, frameIndex, renderX,
					renderY, renderFlags, 0, 0);
		} else if (animIndex >= 0) {
			animSet.drawAnimation(g, animIndex, renderX, renderY, renderFlags);
		} else if (frameIndex >= 0) {
			animSet.drawFrame(g, frameIndex, renderX, renderY, renderFlags,
					0, 0);
		}
	}

	private void advanceFrame() {
		if (animSet == null) {
			return;
		}

		// A negative timer or a zero-duration frame holds the current frame forever.
		if (frameTimer < 0) {
			return;
		}
		int duration;
		if ((duration = animSet.getFrameDuration(animIndex, frameIndex)) == 0) {
			return;
		}

		// With a duration of 3, each frame shows for 3 ticks and the last frame wraps back to
		// frame 0.
		if (++frameTimer < duration) {
			return;
		}
		frameTimer = 0;
		frameIndex++;

		if (frameIndex >= animSet.getFrameCount(animIndex)) {
			frameIndex = 0;
		}
	}

	// convert 24.8 fixed point to screen coords.
	private static int toScreenX(int x) {
		x = x>>8;
		x = (x * 1) / 1;
		return x;
	}
	private static int toScreenY(int y) {
		y = y>>8;
		y = (y * 1) / 1;
		return y;
	}


	/**
	 * Creates a sprite of the given type; the meaning of args depends on the type
	 * (1=animation index, 2=value and palette, 5=target, frame, blink time and delay, 7=value and lifetime).
	 */
	public SpriteObject(int _type, int[] args, SpriteRenderer gfx, int _x, int _y) {
		// The chained constructor stores _x,_y in fixed point.
		this(gfx, _x, _y, null);
		type = _type;
		switch ( type)
		{
		case 1:
			setAnimation(args[0]);
			return;
		case 2:
			params = new int[3];
			params[ 0] = args[0];
			params[ 1] = args[1];
			params[ 2] = 0;
			gfx.measureString("+" + params[0]);
			// keep the text inside the screen
			if (SpriteRenderer.textWidth / 2 + (x >> 8) >= 128) {
				x = (128 - SpriteRenderer.textWidth / 2 << 8);
			}
			if (((x >> 8) - SpriteRenderer.textWidth / 2 <= 0)) {
				x = (SpriteRenderer.textWidth / 2 << 8);
				return;
			}
			break;
		case 5:
			x = (_x<<8);
			y = (_y<<8);
			params = new int[ 8];
			params[ 0] = (args[0]<<8);
			params[ 1] = (args[1]<<8);
			params[ 2] = args[2];
			params[ 3] = args[3];
			params[ 4] = args[4];
			// Step per tick so that 6 ticks (params[7]) reach the target. A 60 px move gives
			// (60<<8)/6 = 2560. Rounding is corrected by snapping at the end.
			params[ 5] = (params[ 0] - x) / 6;
			params[ 6] = (params[ 1] - y) / 6;
			params[ 7] = 6;
			return;
		case 7:
			params = new int[2];
			params[ 0] = args[0];
			params[ 1] = args[1];
			// Type 7 keeps plain pixel coordinates; paintLabel draws x,y unshifted.
			x = _x;
			y = _y;
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the sprite state, i.e. keeps track of its movement and advances to the next animation frame.
	 */
	public final void update() {
		// While delay is positive the sprite neither updates nor paints.
		if ( delay > 0)
			delay-- ;
		else {
			switch ( type)
			{
			case 1: updateAnimated(); break;
			case 2: updateRising(); break;
			case 5: updateTween(); break;
			case 6: updateParticles(); break;
			case 7: updateTimer(); break;
			default: break;
			}
			// Updaters set type 0 to mark the end, and the sprite is removed in the same tick.
			if ( type == 0 )
				GameEngine.deactivateOverlay( this);
		}
	}

	/** Paints the sprite on the graphics surface, */
	public final void paint( Graphics g) {
		if ( delay > 0)
			return;
		else
			switch ( type)
			{
			case 1: paintAnimated(g); break;
			case 2: paintText(g); break;
			case 5: paintBlink(g); break;
			case 6: paintParticles(g); break;
			case 7: paintLabel(g); break;
			default: break;
			}
	}

	/** Advances an animated sprite; it ends after the last frame unless flag 0x10000 is set. */
	private void updateAnimated() {
		if (isAnimationDone() && (flags & 0x10000) == 0) {
			type = 0;
			return;
		}
		advanceFrame();
	}

	private void paintAnimated(Graphics g) {
		paintAtPosition(g);
	}

	/** Moves a "+n" message (type=2) upward, ending it after a few ticks. */
	private void updateRising() {
		int cnt = params[2];
		cnt++;
		params[2] = cnt;
		// 512 is 2 px a tick upward. The message lasts 11 ticks, ending once cnt exceeds 10.
		y -= 512;
		if ( cnt > 10)
			type = 0;
	}
	private void paintText(Graphics g) {
		int renderX = toScreenX(x) + 0;
		int renderY = toScreenY(y) + 0;
		animSet.setPalette(params[1]);
		animSet.drawString(g, "+" + params[0], renderX, renderY, 3);
		animSet.setPalette(0);
	}

	/** Updates a tweening sprite (type=5): blinks, then moves to its target, then waits before ending. */
	private void updateTween() {
		// Blink phase. When its count reaches 0, the sprite is handed to GameEngine.deactivateOverlay
		// instead of moving.
		if ( params[ 3] > 0)
		{
			params[ 3]--;
			if ( params[ 3] == 0)
				GameEngine.deactivateOverlay( this);
		}
		else
		{
			if ( params[ 7] > 0)
			{
				x += params[ 5];
				y += params[ 6];
				params[ 7]--;
				if ( params[ 7] == 0)
				{
					// Snaps to the exact target, because integer steps can fall short.
					x = params[ 0 ];
					y = params[ 1 ];
				}
			}
			else
			{
				if ( params[ 4] > 0)
					params[ 4]--;
				else
					type = 0;
			}
		}
	}

	private void paintBlink(Graphics g) {
		int renderFrameIndex = params[ 2];
		if ( params[ 3] > 0)
		{
			// Even counts draw frame +5. This alternation makes the blink, both before the move
			// and while waiting after arrival.
			if ( params[ 3] % 2 == 0)
				renderFrameIndex += 5;
		}
		else
		{
			if ( params[ 7] == 0 && params[ 4] % 2 == 0)
				renderFrameIndex += 5;
		}
		// Draws at its own fixed-point position, ignoring parents and flags.
		animSet.drawFrame( g, renderFrameIndex, x>>8, y>>8, 0, 0, 0);
	}

	/** Counts down the lifetime of a label sprite (type=7), ending it at zero. */
	private void updateTimer() {
		if ( params[ 1] > 0)
			params[ 1]--;
		else
			type = 0;
	}

	private void paintLabel(Graphics g) {
		// Palette alternates with lifetime parity, so the label flickers.
		animSet.setPalette((params[1]) % 2);
		animSet.drawString(g, "x" + params[0], x, y, 3);
	}

	/**
	 * Particle burst. params holds [0] mode, [1] count, [2] particles still alive, then 5 ints per
	 * particle: x, y, vx, vy, frame.
	 */
	public SpriteObject(int mode, int count, SpriteRenderer gfx, int anim, int baseX, int baseY) {
		this( gfx, baseX, baseY, null);
		type = 6;
		setAnimation(anim);
		params = new int[ 3 + count * 5];
		params[ 0] = mode; // mode
		params[ 1] = count; // count
		params[ 2] = count; // to deal
		// highest frame index
		int lastFrame = animSet.getFrameCount(animIndex) - 1;
		// init particles
		for (int i = 0; i < count; i++)
		{
			int pidx = 3 + i * 5;
			params[ pidx + 0] = (baseX<<8); // x
			params[ pidx + 1] = (baseY<<8); // y
			int vx = 2560 - GameEngine.randomInt(5120);
			int vy = 2560 - GameEngine.randomInt(5120);
			params[ pidx + 2] = vx;
			params[ pidx + 3] = vy;
			if (mode == 0)
			{
				if (vx < 0)
					vx = -vx;
				if (vy < 0)
					vy = -vy;
				// Faster particles start on a later frame. With lastFrame 4 and |vx|+|vy| = 5120:
				// 4*5120/10240 - 1 = 1.
				int starFrame = lastFrame * (vx + vy) / 10240 - 1;
				if (starFrame < 0)
					starFrame = 0;
				params[ pidx + 4] = starFrame; // star frame idx
			} else
				params[ pidx + 4] = GameEngine.randomInt( lastFrame + 1);
		}
	}

	/**
	 * Converging burst (mode 2). Particles start within 7 px of the base and all move toward
	 * destX,destY. params[2] counts 10 ticks, not particles.
	 */
	public SpriteObject(int count, SpriteRenderer gfx, int anim,
			int baseX, int baseY, int destX, int destY) {
		this( gfx, baseX, baseY, null);
		type = 6;
		setAnimation(anim);
		params = new int[ 3 + count * 5];
		params[ 0] = 2; // mode
		params[ 1] = count; // count
		params[ 2] = 10; // to deal
		// highest frame index
		int lastFrame = animSet.getFrameCount(animIndex) - 1;
		// init particles
		for (int i = 0; i < count; i++)
		{
			int pidx = 3 + i * 5;
			params[ pidx + 0] = (baseX - 7 + GameEngine.randomInt( 15)<<8); // x
			params[ pidx + 1] = (baseY - 7 + GameEngine.randomInt( 15)<<8); // y
			// animate towards destX/destY
			params[ pidx + 2] = ((destX - baseX)<<8) / 10;
			params[ pidx + 3] = ((destY - baseY)<<8) / 10;
			params[ pidx + 4] = GameEngine.randomInt( lastFrame + 1);
		}
	}

	private void updateParticles() {
		int mode = params[ 0];
		int count = params[ 1];
		for (int i = 0; i < count; ++i)
		{
			int pidx = 3 + i * 5;
			int vx = params[ pidx + 2];
			int vy = params[ pidx + 3];
			// Zero velocity marks a dead particle, which update and paint both skip.
			if (vx == 0 && vy == 0)
				continue;
			int partX = params[ pidx + 0];
			int partY = params[ pidx + 1];
			if (mode == 0 || mode == 2)
			{
				partX += vx;
				partY += vy;
			} else
			{
				partX += vx;
				// Mode 1 adds an extra half pixel downward here and 256 of gravity per tick below.
				partY += vy + 128;
			}
			params[ pidx + 0] = partX;
			params[ pidx + 1] = partY;
			if (mode == 0)
			{
				// Mode 0 keeps 7/8 of its speed each tick.
				vx = 7 * vx >> 3;
				vy = 7 * vy >> 3;
			} else if (mode == 1)
				vy += 0x100;
			// Modes 0 and 1 drop a particle that leaves 0..128 x 0..149 px (0x8000, 0x9500), or
			// whose speed falls under 1 px a tick on both axes. Each drop decrements the live
			// count.
			if (mode != 2 && (partX < 0 || partX > 0x8000 || partY < 0 || partY > 0x9500
					|| ((vx > -0x100 && vx < 256 && vy > -0x100 && vy < 256))))
			{
				vx = vy = 0;
				params[ 2]--;
			}
			params[ pidx + 2] = vx;
			params[ pidx + 3] = vy;
		}
		if (mode == 2) {
			// Mode 2 ends on a tick countdown, not on particle deaths.
			params[ 2]--;
		}
		if (params[ 2] == 0) {
			type = 0;
		}
	}

	private void paintParticles(Graphics g) {
		int mode = params[ 0];
		int count = params[ 1];
		int lastFrame = animSet.getFrameCount(animIndex) - 1;
		for (int i = 0; i < count; ++i)
		{
			int pidx = 3 + i * 5;
			int vx = params[ pidx + 2];
			int vy = params[ pidx + 3];
			if (vx == 0 && vy == 0)
				continue;
			// The sprite's own x, y and frameIndex are reused for each particle, so afterwards
			// they hold the last particle's values.
			x = params[ pidx + 0];
			y = params[ pidx + 1];
			if (mode == 0)
			{
				// Mode 0 frames climb on each paint and hold on the last one; other modes cycle.
				frameIndex = params[ pidx + 4]++;
				if (frameIndex > lastFrame) {
					frameIndex = lastFrame;
				}
			} else
			{
				frameIndex = params[ pidx + 4];
				frameIndex++;
				if (frameIndex > lastFrame)
					frameIndex = 0;
				params[ pidx + 4] = frameIndex;
			}
			paintAtPosition(g);
		}
	}
}
