/*
 * Provides an ImageView that pans with one finger and pinch-zooms with two by editing an image
 * matrix under the MATRIX scale type. Each touch event rebuilds imageMatrix from a snapshot taken
 * when the gesture began, then fitToView constrains it. fitToView keeps the image edges against
 * the view edges, undoes any zoom past 10x, keeps small images at least at natural size, and
 * centers an image narrower or shorter than the view. centerImage fits large images inside the
 * view and centers them. fitImage runs both steps once at the first layout and again whenever a
 * new image is set.
 */
package com.obvalix.GyApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImgViewTouch extends ImageView implements View.OnTouchListener
{

    // 매트릭스, 원본, 저장, 이전
    private Matrix imageMatrix = new Matrix();
    /**
     * Snapshot of imageMatrix taken at ACTION_DOWN or a two-finger start. Each MOVE restarts from
     * it, so the drag offset and the pinch ratio are measured from the gesture start and do not
     * compound.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Last matrix that fitToView accepted. fitToView restores its scale and translation when a
     * zoom goes past 10.
     */
    private Matrix prevMatrix = new Matrix();
    // 터치 타입
    private int touchMode = 0;
    // 기존위치, 가운데
    private PointF startPoint = new PointF();
    /**
     * Pinch center, computed once at ACTION_POINTER_DOWN and used as the scale pivot for the whole
     * pinch.
     */
    private PointF midPoint = new PointF();
    /**
     * Finger spacing at the start of the pinch. The scale is newDist / oldDist, so a spacing that
     * grows from 100 px to 150 px gives 1.5x the snapshot.
     */
    private float oldDist = 1.0f;
    // 이미지 적합
    private boolean fitDone = false;
    
    /**
     * Two-argument form, as used when the view is inflated from XML; it delegates with a defStyle
     * of 0.
     */
    public ImgViewTouch( Context context, AttributeSet attrs ) 
    {
            this( context, attrs, 0 );
    }

    // 생성자
    public ImgViewTouch( Context context, AttributeSet attrs, int defStyle ) 
    {            
            super( context, attrs, defStyle );

            setOnTouchListener( this );
            // The MATRIX scale type is what makes setImageMatrix control how the drawable is
            // drawn.
            setScaleType( ScaleType.MATRIX );
    }

    // 매트릭스, 이미지뷰
    private void fitToView( Matrix matrix, ImageView imageView ) 
    {
            // Works on the nine matrix values and writes the constrained result back into matrix.
            // prev holds the last accepted values, for the zoom limit below.
            float[] values = new float[ 9 ];
            matrix.getValues( values );
            // 9개 포인터

            float[] prev = new float[ 9 ];
            prevMatrix.getValues( prev );
            //이전 포인터

            // 이미지 위치 정보
            int viewWidth = imageView.getWidth();
            int viewHeight = imageView.getHeight();            
            Drawable drawable = imageView.getDrawable();
            // With no drawable, both matrix and prevMatrix are left as they were.
            if ( drawable == null )
                    return;

            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();
            //	이미지 너비, 높이 

            int newWidth = (int)( bmWidth * values[ Matrix.MSCALE_X ] );
            // Displayed size equals intrinsic size times scale. The clamps below keep translation
            // within [view - displayed, 0]. For example, a 1200 px wide image in a 1080 px view
            // gets a translateX in [-120, 0]. When the image is narrower than the view, the first
            // clamp makes the translation positive and the second resets it to 0, and centering
            // later replaces it.
            int newHeight = (int)( bmHeight * values[ Matrix.MSCALE_Y ] );
            
            // X축 오른쪽 이동 제한            
            if ( values[ Matrix.MTRANS_X ] < ( viewWidth - newWidth ) )
                    values[ Matrix.MTRANS_X ] = viewWidth - newWidth;
            // Y축 아래쪽 이동제한
            if ( values[ Matrix.MTRANS_Y ] < ( viewHeight - newHeight ) )
                    values[ Matrix.MTRANS_Y ] = viewHeight - newHeight;
            //X축 좌측제한
                    if ( values[ Matrix.MTRANS_X ] > 0 )
                    values[ Matrix.MTRANS_X ] = 0;
            // Y축 상단제한
            if ( values[ Matrix.MTRANS_Y ] > 0 )
                    values[ Matrix.MTRANS_Y ] = 0;
                                                    
            // 이미지 최대 크기 확대 방지 
            if ( ( values[ Matrix.MSCALE_X ] > 10 ) || ( values[ Matrix.MSCALE_Y ] > 10 ) ) {
            	// A scale above 10 on either axis reverts scale and translation to the previous
            	// accepted matrix, so a pinch stops at the last allowed step.
            	values[ Matrix.MSCALE_X ] = prev[ Matrix.MSCALE_X ];
            	values[ Matrix.MSCALE_Y ] = prev[ Matrix.MSCALE_Y ];
            	values[ Matrix.MTRANS_X ] = prev[ Matrix.MTRANS_X ];
            	values[ Matrix.MTRANS_Y ] = prev[ Matrix.MTRANS_Y ];
            }
            	
            	
	            // drawable 너비, 높이가 화면보다 작을 경우
	            if ( bmWidth <=  viewWidth && bmHeight <= viewHeight )
	            {		            		
		            	// An image whose intrinsic size fits the view is never shown below 1.0x.
		            	if ( values[ Matrix.MSCALE_X ] < 1.0f )
		            		values[ Matrix.MSCALE_X ] = 1.0f;
		            		if ( values[ Matrix.MSCALE_Y ] < 1.0f )
		            		values[ Matrix.MSCALE_Y ] = 1.0f;
	            }
	            else
	            {
	            	// A large image that was shrunk smaller than the view on both axes is reset to
	            	// fit. It scales by width when landscape or square, and by height when
	            	// portrait. If that overflows the other axis, it uses the other ratio.
	            	// Example: a 2000x1600 image in a 1080x600 view first gets 0.54, giving
	            	// 1080x864. That height overflows, so it becomes 600/1600 = 0.375, giving
	            	// 750x600.
	            	if ( newWidth < viewWidth && newHeight < viewHeight )
	            	{
		            	
		            	boolean vertical = false;
		                    
		            	// A square image counts as not vertical, so it is fitted by width first.
		            	if ( bmWidth < bmHeight )
		            	vertical = true;
		                    
		            	if ( vertical == false )
		            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = ( (float) viewWidth / (float) bmWidth );
		            		if ( vertical == true )
		            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = ( (float) viewHeight / (float) bmHeight );

		            	newWidth = (int)( bmWidth * values[ Matrix.MSCALE_X ] );
		            	newHeight = (int)( bmHeight * values[ Matrix.MSCALE_Y ] );
		            		
		            	if ( newWidth > viewWidth )
		            	{
		            		float v = (float)viewWidth / (float) bmWidth;
		            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = v;
		            	}
		            		
		            	if ( newHeight > viewHeight )
		            	{
		            		float v = (float)viewHeight / (float) bmHeight;
		            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = v;
		            	}
	            	}
	            }
	            	
	            // Recomputed because the scale may have changed above; centering uses the final
	            // size.
	            newWidth = (int)( bmWidth * values[ Matrix.MSCALE_X ] );
	            newHeight = (int)( bmHeight * values[ Matrix.MSCALE_Y ] );
	            	
	            // Centers an axis where the image is smaller than the view. For example, a 540 px
	            // image in a 1080 px view gets translateX 540 - 270 = 270.
	            if ( newWidth < viewWidth )
	            {
	            		values[ Matrix.MTRANS_X ] = viewWidth / 2.0f - newWidth / 2.0f;
	            }
	            	
	            if ( newHeight < viewHeight )
	            {
	            	values[ Matrix.MTRANS_Y ] = viewHeight / 2.0f - newHeight / 2.0f;
	            }
	            	

	            // The constrained values are written into the caller's matrix and then also saved
	            // as prevMatrix for the next zoom-limit check.
	            matrix.setValues( values );
	            // 9개 실수값
	            
	            prevMatrix.set( matrix );

    }

    // 2점을 중간점 계산
    private void computeMidPoint( PointF point, MotionEvent event ) 
    {
            float x;
            float y;
            // Midpoint of pointers 0 and 1, so the event must contain at least two pointers.
            x = event.getX( 0 ) + event.getX( 1 );
            y = event.getY( 0 ) + event.getY( 1 );
            point.set( x / 2 , y / 2 );
    }

    // 2점 사이의 거리 계산
    private float spacing( MotionEvent event ) 
    {
            float x;
            float y;
            // Straight-line distance between pointers 0 and 1.
            x = event.getX( 0 ) - event.getX( 1 );
            y = event.getY( 0 ) - event.getY( 1 );
            return (float)Math.sqrt( x * x + y* y );
    }
    
    // 매트릭스 크기
    protected void fitImage() 
    {    	
            // Constrains and applies the current matrix, then centerImage recomputes translation,
            // and scale for large images, from a zero offset.
            fitToView( imageMatrix, this );
            setImageMatrix( imageMatrix );
            centerImage();        
    }
    
    public void centerImage()
    {    	
		    	
            // Starts from the current imageMatrix, so an image that already fits the view keeps
            // its present scale. Only the translation is reset and re-centered.
            float[] values = new float[ 9 ];
            imageMatrix.getValues( values );
            
            // 이미지 위치 정보
            int viewWidth = getWidth();
            int viewHeight = getHeight();            
        Drawable drawable = getDrawable();
        if ( drawable == null )
                return;
        
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();
            //	이미지 너비, 높이           
            
            values[ Matrix.MTRANS_X ] = 0;
            values[ Matrix.MTRANS_Y ] = 0;
                    
            // The fit below applies only when the intrinsic size exceeds the view on some axis. It
            // uses the same width-or-height choice and overflow fallback as fitToView.
            if ( bmWidth >  viewWidth || bmHeight > viewHeight )
            {
            	boolean vertical = false;

                    
            	if ( bmWidth < bmHeight )
            		vertical = true;
                    
            	if ( vertical == false )
            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = ( (float) viewWidth / (float) bmWidth );
            	if ( vertical == true )
            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = ( (float) viewHeight / (float) bmHeight );

            	int newWidth = (int)( bmWidth * values[ Matrix.MSCALE_X ] );
            	int newHeight = (int)( bmHeight * values[ Matrix.MSCALE_Y ] );
            		
            	if ( newWidth > viewWidth )
            	{
            		float v = (float)viewWidth / (float) bmWidth;
            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = v;
            	}
            		
            	if ( newHeight > viewHeight )
            	{
            		float v = (float)viewHeight / (float) bmHeight;
            		values[ Matrix.MSCALE_X ] = values[ Matrix.MSCALE_Y ] = v;
            	}
            }
            	
            int newWidth = (int)( bmWidth * values[ Matrix.MSCALE_X ] );
            int newHeight = (int)( bmHeight * values[ Matrix.MSCALE_Y ] );
            	
            // Each axis smaller than the view is centered; any other axis keeps the offset of 0
            // set above.
            if ( newWidth < viewWidth )
            {
            		values[ Matrix.MTRANS_X ] = viewWidth / 2.0f - newWidth / 2.0f;
            }
            	
            if ( newHeight < viewHeight )
            {
            	values[ Matrix.MTRANS_Y ] = viewHeight / 2.0f - newHeight / 2.0f;
            }
            	
            imageMatrix.setValues( values );
            // 9개 실수값
            setImageMatrix( imageMatrix );
    }
    
    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
            super.onLayout( changed, left, top, right, bottom );
            // Before the first layout the view's width and height are 0, so the first fit waits
            // for layout. fitDone stops later layouts from resetting the user's zoom and pan.
            if ( !fitDone )
            {
                    fitImage();
                    fitDone = true;
            }
    }

    @Override
    public boolean onTouch( View v, MotionEvent event ) 
    {                    
    	    ImageView view = (ImageView) v;
            
    	    // ACTION_MASK removes the pointer index bits, so a second finger going down or up
    	    // matches POINTER_DOWN or POINTER_UP whichever finger it is.
    	    switch ( event.getAction() & MotionEvent.ACTION_MASK )
            {
                    case MotionEvent.ACTION_DOWN :
	                    // 한번 터치
	                    savedMatrix.set( imageMatrix );
	                    startPoint.set( event.getX(), event.getY() );
	                    touchMode = 1;
	                    break;
                    case MotionEvent.ACTION_UP :
                    // Lifting any finger ends the gesture. The remaining finger does nothing until
                    // every finger is up and a new ACTION_DOWN arrives.
                    case MotionEvent.ACTION_POINTER_UP :
                            touchMode = 0;
                            break;
                    case MotionEvent.ACTION_POINTER_DOWN :
	                    oldDist = spacing( event );
	                    
	                    // A pinch starts only when the fingers are more than 10 px apart, which
	                    // keeps the divisor oldDist above 10.
	                    if ( oldDist > 10f )
	                    {
	                            savedMatrix.set( imageMatrix );
	                            computeMidPoint( midPoint, event );
	                            touchMode = 2;
	                    }
	                    break;
                    case MotionEvent.ACTION_MOVE :
	                    if ( touchMode == 1 )
	                    // 한번 터치
	                    {
		                    imageMatrix.set( savedMatrix );
		                    // Applies the total displacement since ACTION_DOWN to the snapshot,
		                    // not the step since the previous event.
		                    imageMatrix.postTranslate( event.getX() - startPoint.x, event.getY() - startPoint.y );
	                    }
	                    else
	                    if ( touchMode == 2 )
	                    // 두번 터치
	                    {
			                    float newDist = spacing( event );
			                    // Spacings of 10 px or less are ignored, and the matrix keeps the
			                    // last scale.
			                    if ( newDist > 10f )
			                    {
				                    imageMatrix.set( savedMatrix );
				                    float s = newDist / oldDist;
				                    imageMatrix.postScale( s, s, midPoint.x, midPoint.y );
			                    }
	                    }
	                    break;
            }


            // Runs after every event, including DOWN and UP, so the matrix is always clamped and
            // centered before it is shown.
            fitToView( imageMatrix, view );
        
            view.setImageMatrix( imageMatrix );
    

            // Consuming ACTION_DOWN is what makes the later MOVE and UP events of the gesture
            // arrive here.
            return true;
    }
    
    @Override
    public void setImageBitmap( Bitmap bm ) 
    {
            super.setImageBitmap( bm );
            // A new image clears fitDone and fits at once. If the view is not laid out yet, the
            // next onLayout fits again because fitDone stays false.
            fitDone = false;
            fitImage();
    }

    @Override
    public void setImageDrawable( Drawable drawable ) 
    {
            super.setImageDrawable( drawable );
            fitDone = false;
            fitImage();
    }

    @Override
    public void setImageResource( int resId ) 
    {
            super.setImageResource( resId );
            fitDone = false;
            fitImage();
    }
}
