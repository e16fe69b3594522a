/** What a level holds and draws: a box, an animation frame, a facing and velocities in pixels a tick. */
class Entity {
   public Rect bounds = new Rect();
   public Animation animation;
   public int frame;
   public boolean facingRight = true;
   public boolean fixed;
   public int velocityX;
   public int velocityY;

   Entity() {
   }

   Entity(int animationId, int x, int y) {
      this.setAnimation(animationId);
      this.bounds.x = x;
      this.bounds.y = y;
      this.bounds.width = this.animation.getWidth();
      this.bounds.height = this.animation.getHeight();
   }

   final void setAnimation(int animationId) {
      this.animation = Engine.getAnimation(animationId);
   }

   public final Animation getAnimation() {
      return this.animation;
   }

   public Rect getHitBox() {
      return this.bounds;
   }

   public final void setFrame(int frame) {
      this.frame = frame;
   }

   public void setPosition(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }

   /** Called by Level.moveEntity when the entity comes down on a floor. */
   public void land() {
      this.velocityY = 0;
   }

   public void update() {
   }
}
