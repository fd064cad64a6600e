/*
 * An Animation that turns a view about the Y axis between two angles around a fixed pivot while
 * moving it along the camera's z axis, building each frame's matrix with a Camera.
 */
package wolf.turbo.maxboost.security.booster.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D旋转。
 */
public class Rotate3dAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    private final float depth;
    private final boolean reverse;
    private Camera camera;
    
    /**
     * 绕Y轴旋转，同时沿z轴偏移。
     * @param fromDegrees 开始旋转角度。
     * @param toDegrees 结束旋转角度。
     * @param pivotX 旋转中心的x坐标。
     * @param pivotY 旋转中心的y坐标。
     * @param depth z轴偏移。
     * @param reverse 为true时z轴偏移随时间增大，否则随时间减小。
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int pwidth, int pheight) {
        super.initialize(width, height, pwidth, pheight);
        // The Camera is made here, so applyTransformation depends on initialize having run first,
        // as the animation framework does.
        camera = new Camera();
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear in interpolated time: 0 to 90 degrees at time 0.5 gives 45.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        final float centerX = pivotX;
        final float centerY = pivotY;
        final Camera camera = this.camera;
        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's translation and rotation from piling up on the shared
        // camera.
        camera.save();
        if (reverse) {
            camera.translate(0, 0, depth * interpolatedTime);
        } else {
            camera.translate(0, 0, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the camera transform and back after it makes the
        // turn happen about the pivot, not the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
    
}
