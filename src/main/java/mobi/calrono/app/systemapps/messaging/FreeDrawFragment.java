/*
 * Lets the user finger-draw on a white bitmap shown in an ImageView, with an optional row of color
 * circles and optional thin, medium and thick brush buttons, and writes the drawing to a PNG file
 * on request. onCreateView reads the palette, the canvas size and the bar flags. setupControls
 * then wires the bars, and setupDrawing creates the bitmap, canvas, paint and touch handler. The
 * shared paint holds the current color and stroke width, and touch handling draws through canvas
 * into the current bitmap. When the title-bar flag is set, the host activity is treated as a
 * DetailedConversation whose send state and hasDrawing flag follow whether anything is drawn.
 */
package mobi.calrono.app.systemapps.messaging;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;

public class FreeDrawFragment extends Fragment {

    /**
     * Palette filled in onCreateView; index 0 is the starting paint color, and the first circle
     * starts with the selection ring.
     */
    int[] colors;
    int selectedColorIndex = 0;
    /**
     * Circle that currently has the grey ring background; it is swapped on each palette click.
     */
    View selectedColorView = null;
    LinearLayout colorsLayout;
    RelativeLayout optionsLayout, separatorLayout;
    ImageView thinButton, mediumButton, thickButton, clearButton,  drawView;
    /**
     * Drawing surface: canvas draws into bitmap and drawView displays it. clearCanvas replaces the
     * bitmap and canvas and relinks drawView, so the three stay paired.
     */
    Bitmap bitmap;
    Paint paint;
    Canvas canvas;
    /**
     * Pixel size of the bitmap, set in onCreateView before setupDrawing runs.
     */
    int canvasWidth, canvasHeight;
    boolean hasTitleBar, hasBrushSizeBar, hasColorsBar;

    /**
     * lastX and lastY hold the previous event's position, so each ACTION_MOVE draws a segment from
     * there to the new point.
     */
    float touchX = 0, touchY = 0, lastX = 0, lastY = 0;
    /**
     * Assigned only when hasTitleBar is true, so every use of it below sits behind that flag.
     */
    DetailedConversation conversation;
    /**
     * Name of the selected brush; it starts as thin to match the stroke width of 7 set in
     * setupDrawing.
     */
    String brushSize = "thin";
    Activity activity;

    View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the canvas white again there is nothing to send, so sending is switched off and
            // hasDrawing cleared.
            clearCanvas();
            if(hasTitleBar) {
                conversation.disableSend();
                conversation.hasDrawing = false;
            }
        }
    };

    View.OnClickListener thinListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears any transfer mode so strokes paint the chosen color normally.
            paint.setXfermode(null);
            paint.setStrokeWidth(7);
            // Must run while brushSize still names the old brush: it turns that button brown, and
            // then the new button takes the current color. For example, going from thin to medium
            // turns thin brown and tints medium with colors[selectedColorIndex].
            updateBrushHighlight();
            thinButton.setColorFilter(colors[selectedColorIndex]);
            brushSize = "thin";
        }
    };

    View.OnClickListener mediumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            paint.setXfermode(null);
            paint.setStrokeWidth(10);
            updateBrushHighlight();
            mediumButton.setColorFilter(colors[selectedColorIndex]);
            brushSize = "medium";
        }
    };

    View.OnClickListener thickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            paint.setXfermode(null);
            paint.setStrokeWidth(15);
            updateBrushHighlight();
            thickButton.setColorFilter(colors[selectedColorIndex]);
            brushSize = "thick";
        }
    };

    /**
     * Builds a white bitmap of canvasWidth by canvasHeight, sets up the shared paint with round
     * joins and caps, and installs the touch handler that draws strokes into the bitmap.
     */
    private void setupDrawing(View view) {
		drawView = view.findViewById(R.id.freedraw);
		LinearLayout freeDrawLayout = activity.findViewById(R.id.freeDrawLayout);
		bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

        paint = new Paint();
        paint.setStrokeWidth(7);
        paint.setColor(colors[0]);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
		drawView.setImageBitmap(bitmap);

		// Returning true claims the whole gesture, so MOVE and UP events keep arriving.
		drawView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				
				// DOWN only records the start point; nothing is drawn until the finger moves or
				// lifts.
				case MotionEvent.ACTION_DOWN:
					touchX = event.getX();
					touchY = event.getY();
					break;
					
				case MotionEvent.ACTION_MOVE:
			        // Any movement counts as a drawing and enables sending.
			        if(hasTitleBar) {
				        conversation.enableSend();
				        conversation.hasDrawing = true;
			        }
					touchX = event.getX();
					touchY = event.getY();
					// The segment starts at the previous event's point, which after DOWN is the
					// touch-down point.
					canvas.drawLine(lastX, lastY, touchX, touchY, paint);
					// The ImageView is not told when its bitmap changes, so it has to be redrawn
					// by hand.
					drawView.invalidate();
					break;

				case MotionEvent.ACTION_UP:
			        if(hasTitleBar) {
				        conversation.enableSend();
				        conversation.hasDrawing = true;
			        }
				    touchX = event.getX();
                    touchY = event.getY();
                    // A dot at the lift point makes a plain tap leave a mark.
                    canvas.drawPoint(touchX, touchY, paint);
                    drawView.invalidate();
				    break;
	            }
				// Runs for every event, including actions not handled above, so the next segment
				// starts where this one ended.
				lastX = touchX;
				lastY = touchY;
				return true;
			}
		});
    }
    
    /**
     * Shows or hides the color row and the brush row according to the flags. The brush buttons are
     * looked up only when their row is shown, so code that touches them is guarded by
     * hasBrushSizeBar. The clear button is wired in every case.
     */
    private void setupControls(View view) {
	    if(hasColorsBar) {
		    colorsLayout.setVisibility(View.VISIBLE);
            separatorLayout.setVisibility(View.VISIBLE);
			buildColorPalette();
	    } else {
		    colorsLayout.setVisibility(View.GONE);
            separatorLayout.setVisibility(View.GONE);
	    }

	    if(hasBrushSizeBar) {
            optionsLayout.setVisibility(View.VISIBLE);
            thinButton = view.findViewById(R.id.thin);
            mediumButton = view.findViewById(R.id.medium);
            thickButton = view.findViewById(R.id.thick);
		    thinButton.setOnClickListener(thinListener);
		    mediumButton.setOnClickListener(mediumListener);
		    thickButton.setOnClickListener(thickListener);
	    } else {
		    optionsLayout.setVisibility(View.GONE);
	    }

        clearButton = view.findViewById(R.id.clear);
	    clearButton.setOnClickListener(clearListener);
    }

    /**
     * Turns the button of the current brushSize brown, marking it as not selected; an unknown
     * value changes nothing.
     */
    private void updateBrushHighlight() {
	    switch(brushSize) {
		    case "thin":
			    thinButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_brown));
			    break;

		    case "medium":
			    mediumButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_brown));
			    break;

		    case "thick":
			    thickButton.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_brown));
			    break;

		    default:
			    break;
	    }
    }

    /**
     * Replaces the bitmap and canvas rather than erasing them, so later strokes and saveImage use
     * the fresh white bitmap; drawView must be pointed at the new bitmap.
     */
    public void clearCanvas() {
		bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		drawView.setImageBitmap(bitmap);
    }

    /**
     * Writes the current bitmap as a PNG into the file from FeedViewUtils.createImageFile and
     * returns that file's URI. Errors in creating or writing the file are printed, and the URI is
     * returned either way.
     */
    public Uri saveImage() {
		File parent = FeedViewUtils.createImageFile(activity.getApplicationContext());
		
		Uri contentUri = Uri.fromFile(parent);
		
		if (!parent.exists()) {
			try {
				parent.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(parent);
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the stream is released even when compress or flush throws.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		Log.e("file", "" + parent);
		return contentUri;
    }

    /**
     * Adds one circle for each entry in colors to colorsLayout. Each container has weight 1
     * against a weight sum of colors.length, so they share the row equally; with seven colors,
     * each takes a seventh.
     */
    public void buildColorPalette(){
        colorsLayout.setWeightSum(colors.length);

        int pixels = CalronoHelper.dpToPx(25, activity.getApplicationContext());
        int containerPadding = CalronoHelper.dpToPx(3, activity.getApplicationContext());

        for(int i = 0; i < colors.length; i++){
            LinearLayout circleContainer = new LinearLayout(activity);
            ImageView colorCircle = new ImageView(activity.getApplicationContext());

            colorCircle.setImageResource(R.drawable.circle_vector);
            colorCircle.setColorFilter(colors[i]);
            // The index stored in the tag lets the click handler find this circle's color.
            colorCircle.setTag(i);

            circleContainer.addView(colorCircle);
            colorsLayout.addView(circleContainer);
            final LinearLayout.LayoutParams circleLayout = (LinearLayout.LayoutParams) circleContainer.getLayoutParams();
            circleLayout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            circleLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            circleLayout.weight = 1;
            circleLayout.gravity = Gravity.CENTER;
            circleLayout.leftMargin = CalronoHelper.dpToPx(8, activity.getApplicationContext());
            circleContainer.setLayoutParams(circleLayout);

            final LinearLayout.LayoutParams imageLayout = (LinearLayout.LayoutParams) colorCircle.getLayoutParams();
            imageLayout.height = pixels;
            imageLayout.width = pixels;
            imageLayout.gravity = Gravity.CENTER;
            colorCircle.setLayoutParams(imageLayout);

            colorCircle.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
            final Drawable greyCircle = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.circle_vector_grey);

            // The grey ring marks the starting selection, which matches the paint's initial
            // colors[0]. setBackground needs API 16, so on older versions no ring is drawn and
            // selectedColorView stays null.
            if(i == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                colorCircle.setBackground(greyCircle);
                selectedColorView = colorCircle;
            }

            colorCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updates the paint, the conversation's draw-button tint when there is one,
                    // the ring and the tint of the selected brush button, so all of them show the
                    // new color.
                    selectedColorIndex = (int) v.getTag();
                    if(hasTitleBar)
                    	conversation.freeDrawButton.setColorFilter(colors[selectedColorIndex]);
                    paint.setColor(colors[selectedColorIndex]);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        selectedColorView.setBackground(null);
                        v.setBackground(greyCircle);
                        selectedColorView = v;
                    }

                    // The brush buttons exist only when their bar is shown.
                    if(hasBrushSizeBar) switch(brushSize) {
			            case "thin":
			                thinButton.setColorFilter(colors[selectedColorIndex]);
			                break;
				
			            case "medium":
			                mediumButton.setColorFilter(colors[selectedColorIndex]);
			                break;

			            case "thick":
			                thickButton.setColorFilter(colors[selectedColorIndex]);
			                break;
			
			            default:
			                break;
                    }
                }
            });
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // colors, activity, the canvas size and the flags must all be set before setupControls and
        // setupDrawing, which read them.
        View view = inflater.inflate(R.layout.freedraw_fragment, container, false);

        colors = new int[] {ContextCompat.getColor(getActivity().getApplicationContext(), R.color.freedraw_orange),
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.freedraw_purple),
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.freedraw_blue),
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.freedraw_green),
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.freedraw_yellow),
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.freedraw_red),
				ContextCompat.getColor(getActivity().getApplicationContext(), R.color.freedraw_partial_black)};

        activity = getActivity();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Default canvas: full screen width in pixels and 200 dp tall.
        canvasWidth = screenSize.x;
        canvasHeight = CalronoHelper.dpToPx(200, activity.getApplicationContext());

        Bundle bundle = this.getArguments();
        // Flags stay false when the bundle or a key is missing. Sizes are given in dp, and
        // lessInWidth is subtracted after any width override, so width 300 with lessInWidth 20
        // gives dpToPx(300) minus dpToPx(20).
        if(bundle != null) {
	        hasTitleBar = bundle.getBoolean("freedrawTitleBar");
            hasColorsBar = bundle.getBoolean("colorsBar");
            hasBrushSizeBar = bundle.getBoolean("brushSizeBar");
	        if(bundle.containsKey("width")) {
		        canvasWidth = CalronoHelper.dpToPx(bundle.getInt("width"), activity.getApplicationContext());
	        }
	        if(bundle.containsKey("height")) {
		        canvasHeight = CalronoHelper.dpToPx(bundle.getInt("height"), activity.getApplicationContext());
	        }
	        if(bundle.containsKey("lessInWidth")) {
		        canvasWidth -= CalronoHelper.dpToPx(bundle.getInt("lessInWidth"), activity.getApplicationContext());
	        }
        }
	    if(hasTitleBar) {
		    // When the title-bar flag is set, the host must be a DetailedConversation or this cast
		    // fails.
		    conversation = (DetailedConversation) getActivity();
            
	    }

        colorsLayout = view.findViewById(R.id.paintColors);
        optionsLayout = view.findViewById(R.id.paintOptions);
        separatorLayout = view.findViewById(R.id.separator);

        setupControls(view);
        setupDrawing(view);

        return view;
    }

}
