/*
 * Draws a loyalty card as two rows of circles on a white background, one circle per entry of the
 * public points list, which must be set before the view is drawn. onDraw takes half the number of
 * points, rounded up, as the circles per row. It grows the circle diameter until a row no longer
 * fits the width, then shrinks it until two rows fit the height. It then places circles left to
 * right and wraps to the second row, and drawPoint colours each one by its status. The last circle
 * carries the gift icon and takes the gift-ready colour while fewer than two entries are not
 * there.
 */
package com.pelrira.loyalty.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.miscellaneous.Constants;

import java.util.ArrayList;

public class LoyaltyCardView extends View {

    /**
     * Pixels between circles in a row, and the single vertical gap assumed when checking that two
     * rows fit in the height.
     */
    private static final float GAP_BETWEEN_CIRCLES = 15;
    private static final float MIN_CIRCLE_DIAMETER = 20;

    /**
     * Status of each point, in drawing order; the last entry is always drawn as the gift slot.
     */
    public ArrayList<Integer> points;

    public LoyaltyCardView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public LoyaltyCardView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public LoyaltyCardView(Context context){
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        Rect canvasRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

        //Dessin fond
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(canvasRect, paint);

        //On calcule la largeur d'un cercle pour que tout rentre dans le cadre.
        //Détermination du nombre de lignes
        int circlesPerRow;
        // Ceiling of size / 2. circlesPerRow is the number of circles per line, so 7 points give 4.
        if(((float)points.size()/2f) - (int)(points.size()/2f) > 0) {
            //Un nombre impair de points est arrondi au nombre supérieur
            circlesPerRow = (int) (points.size() / 2f) + 1;
        }else{
            circlesPerRow = (int) (points.size() / 2f);
        }

        // Starts one below the minimum so the first loop pass tests the minimum. With a 300 px
        // width and 4 circles per row, the loop stops at 64 (256 + 45 = 301 > 300) and the
        // decrement leaves 63 (252 + 45 = 297). If even the minimum does not fit, the result is
        // one below the minimum.
        float width = MIN_CIRCLE_DIAMETER - 1;
        do {
            width++;
        } while (width * circlesPerRow + (circlesPerRow - 1) * GAP_BETWEEN_CIRCLES <= canvasRect.width());
        width--;
        //On réduit encore si les deux lignes ne tiennent pas en hauteur
        float height = 2 * width + GAP_BETWEEN_CIRCLES;
        // With a 100 px height and a width of 63, 2 * 63 + 15 = 141 is too tall, so the width
        // drops to 42, giving 99.
        while (height > canvasRect.height()) {
            width--;
            height = 2 * width + GAP_BETWEEN_CIRCLES;
        }

        // The gift counts as ready unless at least two points have the not-there status; the scan
        // stops at the second one.
        boolean giftReady = true;
        int nbNotThere = 0;
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i) == Constants.POINT_STATUS_NOT_THERE) nbNotThere++;
            if (nbNotThere >= 2) {
                giftReady = false;
                break;
            }
        }

        PointF circlePos = new PointF(0, 0);
        //Deux lignes, donc un seul espace vertical
        float gapY = canvasRect.height() - 2 * width;
        // Spreads all the width left over after the circles across the circlesPerRow - 1 gaps, so
        // each row spans the full canvas width. Likewise, gapY puts the second row against the
        // bottom edge.
        float gapX = (canvasRect.width() - (circlesPerRow * (width))) / (circlesPerRow - 1) ;
        for (int i = 0; i < points.size(); i++) {
            // Only the last circle can take the gift-ready colour, and only when giftReady held.
            if (giftReady && i == points.size() - 1) {
                drawPoint(circlePos, width, points.get(i), canvas, true);
            } else {
                drawPoint(circlePos, width, points.get(i), canvas, false);
            }
            if(i == points.size() - 1){
                // The gift icon is inset 15% of the diameter vertically and 22% horizontally, so
                // it is narrower than the square point icon.
                float margin = (width) * 15f / 100f;
                float marginX = (width) * 22f / 100f;
                Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gift);
                canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new RectF(circlePos.x + marginX, circlePos.y + margin, circlePos.x + (width) - marginX, circlePos.y + (width) - margin), paint);
            }else{
                float margin = (width) * 15f / 100f;
                Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.point);
                canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new RectF(circlePos.x + margin, circlePos.y + margin, circlePos.x + (width) - margin, circlePos.y + (width) - margin), paint);
            }
            circlePos.x += (width) + gapX;
            // Wraps to the next row when another circle would pass the right edge. Because of the
            // gaps computed above, this happens after circlesPerRow circles.
            if (circlePos.x + (width) > canvasRect.width()) {
                circlePos.y += (width) + gapY;
                circlePos.x = 0;
            }

        }
    }

    /**
     * Fills the circle inscribed in the square of side width whose top-left corner is pos. A
     * status other than the three known ones keeps the Paint's default colour, and the cadeau flag
     * overrides any status colour.
     */
    private void drawPoint(PointF pos, float width, int status, Canvas canvas, boolean cadeau){
        Paint paint = new Paint();
        switch(status){
            case Constants.POINT_STATUS_VALIDATED:
                paint.setColor(getResources().getColor(R.color.point_validated));
                break;
            case Constants.POINT_STATUS_PENDING:
                paint.setColor(getResources().getColor(R.color.point_pending));
                break;
            case Constants.POINT_STATUS_NOT_THERE:
                paint.setColor(getResources().getColor(R.color.light_gray));
                break;
        }
        if(cadeau){
            paint.setColor(getResources().getColor(R.color.point_gift_ready));
        }
        canvas.drawCircle(pos.x + (width/2f), pos.y + (width/2f), width / 2f, paint);
    }
}
