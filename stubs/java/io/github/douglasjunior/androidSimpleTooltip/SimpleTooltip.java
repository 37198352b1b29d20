// Stand-in for SimpleTooltip (io.github.douglasjunior.androidSimpleTooltip): a PopupWindow with the text (or the
// given content layout and its text view) placed beside the anchor view by gravity, closed on outside or inside
// touches as flagged (modal: a full-window overlay that takes the touches), calling the OnDismissListener.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder b;
    private PopupWindow janela;

    private SimpleTooltip(Builder b) {
        this.b = b;
    }

    public void show() {
        b.ancora.post(new Runnable() {
            @Override
            public void run() {
                if (b.ancora.getWindowToken() != null) mostrar();
            }
        });
    }

    private void mostrar() {
        Context ctx = b.contexto;
        float dp = ctx.getResources().getDisplayMetrics().density;
        View conteudo;
        TextView texto;
        if (b.layout != 0) {
            conteudo = LayoutInflater.from(ctx).inflate(b.layout, null);
            texto = conteudo.findViewById(b.textoId);
        } else {
            // Only a plain text box is drawn. This stub has no arrow pointing at the anchor, while
            // the library draws one by default unless showArrow(false) is set.
            texto = new TextView(ctx);
            texto.setPadding((int) (10 * dp), (int) (6 * dp), (int) (10 * dp), (int) (6 * dp));
            texto.setBackgroundColor(0xF0303F9F);
            texto.setTextColor(Color.WHITE);
            conteudo = texto;
        }
        texto.setText(b.texto);
        if (b.larguraMax != 0) texto.setMaxWidth(ctx.getResources().getDimensionPixelSize(b.larguraMax));

        View raiz = b.ancora.getRootView();
        conteudo.measure(View.MeasureSpec.makeMeasureSpec(raiz.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(raiz.getHeight(), View.MeasureSpec.AT_MOST));
        int w = conteudo.getMeasuredWidth(), h = conteudo.getMeasuredHeight();
        int[] a = new int[2];
        b.ancora.getLocationOnScreen(a);
        int aw = b.ancora.getWidth(), ah = b.ancora.getHeight();
        int x = a[0] + (aw - w) / 2, y = a[1] + (ah - h) / 2;
        int g = Gravity.getAbsoluteGravity(b.gravidade, b.ancora.getLayoutDirection());
        if (g == Gravity.LEFT) x = a[0] - w;
        else if (g == Gravity.RIGHT) x = a[0] + aw;
        else if (g == Gravity.TOP) y = a[1] - h;
        else if (g != Gravity.CENTER) y = a[1] + ah;
        x = Math.max(0, Math.min(x, raiz.getWidth() - w));
        y = Math.max(0, Math.min(y, raiz.getHeight() - h));

        conteudo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP && b.fecharDentro) janela.dismiss();
                return true;
            }
        });
        if (b.modal) {
            FrameLayout fundo = new FrameLayout(ctx);
            fundo.setBackgroundColor(b.fundoTransparente ? Color.TRANSPARENT : 0x66000000);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.leftMargin = x;
            lp.topMargin = y;
            fundo.addView(conteudo, lp);
            fundo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_UP && b.fecharFora) janela.dismiss();
                    return true;
                }
            });
            janela = new PopupWindow(fundo, raiz.getWidth(), raiz.getHeight());
            x = 0;
            y = 0;
        } else {
            janela = new PopupWindow(conteudo, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            janela.setOutsideTouchable(true);
            janela.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_OUTSIDE && b.fecharFora) janela.dismiss();
                    return false;
                }
            });
        }
        janela.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        janela.setClippingEnabled(false);
        janela.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (b.ouvinte != null) b.ouvinte.onDismiss(SimpleTooltip.this);
            }
        });
        janela.showAtLocation(raiz, Gravity.NO_GRAVITY, x, y);
    }

    public static class Builder {
        private final Context contexto;
        private View ancora;
        private CharSequence texto;
        private int gravidade = Gravity.BOTTOM, larguraMax, layout, textoId;
        private boolean fundoTransparente = true, fecharFora = true, fecharDentro = true, modal;
        private OnDismissListener ouvinte;

        public Builder(Context context) {
            contexto = context;
        }

        public Builder anchorView(View anchorView) {
            ancora = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            texto = text;
            return this;
        }

        public Builder gravity(int gravity) {
            gravidade = gravity;
            return this;
        }

        /**
         * The flag is ignored in this stub and the tooltip never moves once shown, whereas the
         * library animates the tooltip beside its anchor when animated(true) is given.
         */
        public Builder animated(boolean animated) {
            return this;
        }

        public Builder maxWidth(int maxWidthRes) {
            larguraMax = maxWidthRes;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            fundoTransparente = transparentOverlay;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            fecharFora = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            fecharDentro = dismiss;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public Builder onDismissListener(OnDismissListener listener) {
            ouvinte = listener;
            return this;
        }

        public Builder contentView(int layoutId, int textId) {
            layout = layoutId;
            textoId = textId;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
