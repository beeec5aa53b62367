/*
 * Runs short-lived visual effects on an lcdui Graphics: each instance is one effect, and its type
 * code picks the update and draw routines. The caller calls update() once per tick and draw(g) to
 * render. A positive delay holds off both. The per-type state lives in the shared params array.
 * The update routine sets type to 0 when the effect is finished, and update() then hands the
 * object to GameEngine.removeEffect. Sprite drawing converts fixed point positions to pixels and
 * adds the positions of any parent chain.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
	// Positions are stored as 24.8 fixed point values
	public int posX;
	public int posY;
	
	public int animId;	
	public SpriteSheet renderer;
	public int frameIndex;
	/**
	 * A negative value turns off frame timing and makes drawSelf pick a whole-animation or
	 * single-frame draw instead.
	 */
	public int frameTick;
	// Bit 0x10000 keeps a finished animation looping; the rest is passed to the renderer
	public int flags;
	public int type;
	/**
	 * Its layout depends on type, for example the particle layout of three header values followed
	 * by five values per particle.
	 */
	public int[] params;
	/**
	 * While positive, each update only decrements it and draw draws nothing.
	 */
	public int delay;
	public AnimatedSprite parent;
	public boolean active;
	public int extra;
	
	private void setAnimation(int anim)
	{
		// Setting the same id again keeps the current frame and tick, so a running animation is
		// not restarted.
		if(anim != animId)
		{
			animId = anim;
			frameIndex = 0;
			frameTick = 0;
		}
	}
	
	private boolean isFrameDone()
	{
		// A frame with duration 0 never advances, so on the last frame it counts as done at once;
		// otherwise it is done only on its final tick.
		if(frameIndex != renderer.getFrameCount(animId) - 1)
			return false;			
		int duration = renderer.getFrameDuration(animId, frameIndex);
		if(duration != 0 && frameTick != duration - 1)
			return false;
		return true;		
	}

    private void drawSelf(Graphics g)
    {
        if(renderer == null)
        	return;
        
        int x = posX;
        int y = posY;
        AnimatedSprite p = parent;
        // Parent positions are treated as offsets, so the sprite follows its whole parent chain.
        while(p != null)
        {
			x += p.posX;
			y += p.posY;
			p = p.parent;
		}
        x = toScreenX(x) + 0;
        y = toScreenY(y) + 0;
    			 
        if(frameTick >= 0)
        {
     		// The 0x10000 loop bit is cleared on every draw call so the renderer never sees it.
     		renderer.drawAnimationFrame(g, animId, frameIndex, x, y, flags & ~0x10000, 0, 0);
        }	
        else
        if(animId >= 0)
        {
        	renderer.drawAnimation(g, animId, x, y, flags & ~0x10000);
        }
        else
	    if(frameIndex >= 0)
	    {
    		renderer.drawFrame(g, frameIndex, x, y, flags & ~0x10000, 0, 0);
	    }		        	            		
    }

    private AnimatedSprite(SpriteSheet sheet, int x, int y, AnimatedSprite parent)
    {
		posX = x << 8;
        posY = y << 8;            
        renderer = sheet;
		this.parent = parent;
    }

    private void advanceFrame()
    {
        if(renderer == null)
        	return;
        if(frameTick < 0)
        	return;
        int duration;    	
		// Duration 0 holds the current frame forever.
		if((duration = renderer.getFrameDuration(animId, frameIndex)) == 0)
			return;
        frameTick++;
        // With duration 3, ticks go 1 and 2, then the third call resets the tick and moves to the
        // next frame, wrapping to frame 0 after the last.
        if(duration > frameTick)
        	return;
        frameTick = 0;
        frameIndex++;
        if(frameIndex >= renderer.getFrameCount(animId))
        	frameIndex = 0;
    }
    
    /**
     * The arithmetic shift drops the 8 fraction bits, rounding toward negative infinity.
     */
    private static int toScreenX(int i) { return (i >> 8) * 1 / 1; }
    private static int toScreenY(int i) { return (i >> 8) * 1 / 1; }

    public AnimatedSprite(int t, int p[], SpriteSheet r, int posX, int posY)
    {
    	this(r, posX, posY, null);    	
    	type = t;    	
        switch(type)
        {
	        case 2:        
	            params = new int[3];
	            params[0] = p[0];
	            params[1] = p[1];
	            params[2] = 0;
	            // This measures the text so SpriteSheet.stringWidth holds its width for the
	            // clamping below.
	            renderer.measureString(new StringBuffer().append("+").append(params[0]).toString());
	            // Keep the score text inside the 240 pixel wide screen
		        if(SpriteSheet.stringWidth / 2 + (this.posX >> 8) >= 240)
	    	        this.posX = 240 - SpriteSheet.stringWidth / 2 << 8;
	        	if((this.posX >> 8) - SpriteSheet.stringWidth / 2 <= 0)
	        	    this.posX = SpriteSheet.stringWidth / 2 << 8;
	            break;
	
	        case 7: 
	            params = new int[2];
	            params[0] = p[0];
	            params[1] = p[1];
	            // These plain pixel values overwrite the shifted ones and go straight to
	            // drawString.
	            this.posX = posX;
	            this.posY = posY;        	
	        	break;

	        case 1: 
	        	setAnimation(p[0]);
	        	break;
	        
	        case 5:
	            this.posX = posX << 8;
	            this.posY = posY << 8;
	            params = new int[8];
	            params[0] = p[0] << 8;
	            params[1] = p[1] << 8;
	            params[2] = p[2];
	            params[3] = p[3];
	            params[4] = p[4];
	            // Each of the 6 steps moves one sixth of the way. From x 10 to 70 that is (60 <<
	            // 8) / 6 = 2560, which is 10 pixels per step.
	            params[5] = (params[0] - this.posX) / 6;
	            params[6] = (params[1] - this.posY) / 6;
	            params[7] = 6;
	            break;        

        }

    }
    
    public final void update()
    {
		if(delay > 0)
		{
			delay--;
			return;
		}
		switch(type)
	    {
	        case 1:
	    		updateStill();
	    		break;
	        case 7:
	    		updateCountdown();
	    		break;
	        case 5:
	    		updateFlash();
	    		break;
	        case 2:
	    		updateScore();	    		        
	    		break;
	        case 6:
	    		updateParticles();	    		        
	    		break;
	    }
	    if(type == 0)
	    {
	    	// This runs only when the update just set type to 0. The flash removes itself directly
	    	// without changing its type.
	    	GameEngine.removeEffect(this);
	    }
    }

    public final void draw(Graphics g)
    {
    	if(delay > 0)
    		return;
    	switch(type)
    	{
	        case 1:
	    		drawStill(g);
	    		break;	    		    		    
   	        case 7:
	    		drawCountdown(g);
	    		break;
	        case 5:
	    		drawFlash(g);
	    		break;
	        case 2:
	    		drawScore(g);		    
	    		break;
	        case 6:
	    		drawParticles(g);	    		        
	    		break;
    	}	    
    }

	private void updateStill()
    {    	
        // A one-shot animation ends on the last tick of its last frame unless the 0x10000 loop bit
        // is set.
        if(isFrameDone() && (flags & 65536) == 0)
        	type = 0;
        else        	
	        advanceFrame();
    }

    private void drawStill(Graphics g)
    {
    	drawSelf(g);
    }

    private void updateCountdown()
    {
        // Lasts params[1] + 1 updates, and the count reaching 0 ends the effect.
        if(params[1] > 0)
        	params[1]--;
        else
        	type = 0;
    }

    private void drawCountdown(Graphics g)
    {
    	// The palette alternates as the count goes down, so the text blinks.
    	renderer.setPalette(params[1] % 2);
    	renderer.drawString(g, new StringBuffer().append("x").append(params[0]).toString(), posX, posY, 3);
    }

    private void updateFlash()
    {
        // The phases run in order: blink for params[3] updates and then remove, else move for 6
        // steps, then hold for params[4] updates before ending.
        if(params[3] > 0)      	
        {
        	params[3]--;
        	if(params[3] != 0)
        		return;
            GameEngine.removeEffect(this);
        	return;
        }
        if(params[7] > 0)
        {
            posX += params[5];
            posY += params[6];
        	params[7]--;
	        if(params[7] != 0)
	        	return;
	        // Snapping to the exact target removes the rounding left by the division by 6.
	        posX = params[0];
            posY = params[1];
	        return;
        }
	     if(params[4] > 0)
        {
	     	params[4]--;    	
	     	return;
        }                                    
        type = 0;
    }

    private void drawFlash(Graphics g)
    {
		int renderFrameIndex = params[2];
		if(params[3] > 0)
    	{	
	    	// On every other count the frame 5 higher is drawn, giving the blink.
	    	if(params[3] % 2 == 0)
	    		renderFrameIndex += 5;
		}
	    else
	    if(params[7] == 0)
		{
    		if(params[4] % 2 == 0)
    			renderFrameIndex += 5;
    	}
    	renderer.drawFrame(g, renderFrameIndex, posX >> 8, posY >> 8, 0, 0, 0);
    }

	private void updateScore()
    {
        params[2]++;
        // The text rises 2 pixels (512 in fixed point) per update and ends after 11 updates.
        posY -= 512;
        if(params[2] > 10)
        	type = 0;
    }

    private void drawScore(Graphics g)
    {
     	int renderX = toScreenX(posX) + 0;    	
     	int renderY = toScreenY(posY) + 0;
     	renderer.setPalette(params[1]);
     	renderer.drawString(g, new StringBuffer().append("+").append(params[0]).toString(), renderX, renderY, 3);
     	// Restoring palette 0 keeps the colour from affecting later string draws.
     	renderer.setPalette(0);
    }

	/**
	 * Particle modes stored in params[0]: points slow down, fall adds gravity, and jump moves in a
	 * straight line for a fixed number of updates.
	 */
	static final int P_POINTS = 0;
	static final int P_FALL = 1;
	static final int P_JUMP = 2;	
    
    public AnimatedSprite(int count, SpriteSheet renderer, int animId, int baseX, int baseY, int destX, int destY)
    {
    	this(renderer, baseX, baseY, null);
    	type = 6;    	
    	setAnimation(animId);
    	params = new int[3 + count * 5];
    	params[0] = P_JUMP;
    	params[1] = count;
		// In jump mode params[2] counts updates, so the burst lasts 10 updates.
		params[2] = 10;
		
		int lastFrame = renderer.getFrameCount(animId) - 1;
		// Particles start scattered around (baseX, baseY) and travel to (destX, destY) in 10 steps
		for(int i = 0; i < count; i++)
		{
			int di = 3 + i * 5;
			params[di + 0] = baseX - 14 + GameEngine.random(28) << 8;
			params[di + 1] = baseY - 14 + GameEngine.random(28) << 8;
			// With destX - baseX = 50 this gives 12800 / 10 = 1280, which is 5 pixels per step. A
			// particle whose target equals its base on both axes gets zero speed and is skipped by
			// update and draw.
			params[di + 2] = ((destX - baseX) << 8) / 10;
			params[di + 3] = ((destY - baseY) << 8) / 10;
			params[di + 4] = GameEngine.random(lastFrame + 1);
		}
    	
    }

    public AnimatedSprite(int mode, int count, SpriteSheet renderer, int animId, int baseX, int baseY)
    {
    	this(renderer, baseX, baseY, null);
    	type = 6;    	
    	setAnimation(animId);
    	params = new int[3 + count * 5];
    	params[0] = mode;
    	params[1] = count;
		// Outside jump mode params[2] counts live particles and goes down as each one stops.
		params[2] = count;
		
		int lastFrame = renderer.getFrameCount(animId) - 1;
		for(int i = 0; i < count; i++)
		{
			int di = 3 + i * 5;
			params[di + 0] = baseX << 8;
			params[di + 1] = baseY << 8;
			int vx = 2560 - GameEngine.random(5120);
			int vy = 2560 - GameEngine.random(5120);
			params[di + 2] = vx;
			params[di + 3] = vy;
            if(mode == P_POINTS)
            {
            	// Faster particles start at a later animation frame
            	if(vx < 0)
            		vx = -vx;
            	if(vy < 0)
            		vy = -vy;
                // Summed speed is at most 2560 + 2560 = 5120, so the start frame ranges from 0 up
                // to lastFrame / 2 - 1.
                int startFrame = lastFrame * (vx + vy) / 10240 - 1;
                if(startFrame < 0)
                	startFrame = 0;
                params[di + 4] = startFrame;
            } else
            {
                params[di + 4] = GameEngine.random(lastFrame + 1);
            }
		}
    }
    
    private void updateParticles()
    {
		int mode = params[0];
		int count = params[1];
        for(int i = 0; i < count; i++)
        {
        	int di = 3 + i * 5;
        	int vx = params[di + 2];
        	int vy = params[di + 3];
        	// Zero velocity on both axes marks a stopped particle.
        	if(vx == 0 && vy == 0)
        		continue;
			int x = params[di + 0];
			int y = params[di + 1];
            switch(mode)
            {
            case P_POINTS: 
    	        x += vx;
                y += vy;
                break;
            	
            case P_JUMP: 
	        	x += vx;
	        	y += vy;
	        	break;
	        	
            default: 
            	x += vx;
        	    // Falling particles get an extra half pixel of downward drift on top of the
        	    // velocity.
        	    y += vy + 128;
        	    break;
            }
            params[di + 0] = x;
            params[di + 1] = y;			
            switch(mode)
            {
            case P_POINTS: 
    	        // The 7/8 decay turns 2560 into 2240, then 1960.
    	        vx = 7 * vx >> 3;
                vy = 7 * vy >> 3;
                break;
            case P_FALL: 
	        	vy += 256;
	        	break;
            }
            // Stop particles that left the screen or have almost come to rest
            if(mode != P_JUMP && ((x < 0 || x > 61440 || (y < 0 || y > 81920) || (vx > -256 && vx < 256 && (vy > -256 && vy < 256)))))
            {
                vx = 0;
                vy = 0;
                // Zeroing both speeds retires the particle once, because it is skipped from then
                // on.
                params[2] -= 1;
            }
            params[di + 2] = vx;
            params[di + 3] = vy;
        }
        if(mode == P_JUMP)
        	params[2] -= 1;
        if(params[2] == 0)
        	type = 0;
    }

    private void drawParticles(Graphics g)
    {
		int mode = params[0];
		int count = params[1];
		int lastFrame = renderer.getFrameCount(animId) - 1;
        for(int i = 0; i < count; i++)
        {
        	int di = 3 + i * 5;
        	int vx = params[di + 2];
        	int vy = params[di + 3];
        	if(vx == 0 && vy == 0)
        		continue;
        	// The sprite's own position and frame fields are reused as scratch space so drawSelf
        	// can render each particle.
        	posX = params[di + 0];
        	posY = params[di + 1];
        	switch(mode)
        	{
        	case P_POINTS: 
    			// In points mode the frame advances on each draw and then stays on the last frame;
    			// other modes wrap to 0.
    			frameIndex = params[di + 4]++;
    			if(frameIndex > lastFrame)
    				frameIndex = lastFrame;
	    		break;	    	
	    	default: 
    			frameIndex = params[di + 4];
	    		frameIndex++;
	    		if(frameIndex > lastFrame)
	    			frameIndex = 0;
	    		params[di + 4] = frameIndex;
	    		break;
        	}
        	drawSelf(g);
        }
    }

    /**
     * All fields keep their defaults, so type is 0 and update() removes the effect at once.
     */
    public AnimatedSprite()
    {
    }
    
}
