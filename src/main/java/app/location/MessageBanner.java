/*
 * Shows short text messages one at a time in a banner inflated into the activity's content view.
 * Messages that arrive while one is on screen wait in a FIFO queue. Each display fades in and
 * posts hideTask after displayDuration ms. When the fade-out ends, the next queued message is
 * shown in the same container, or the banner is hidden once the queue is empty. Tapping the action
 * text passes the current message's payload to the ActionCallback and fades out at once. Tapping
 * the message text hides the banner without a fade.
 */
package app.location;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.taltaro.cityss.R;

import java.util.LinkedList;

public class MessageBanner {

   private TextView actionText;
   private ActionCallback actionCallback;
   private AlphaAnimation fadeIn;
   private AlphaAnimation fadeOut;
   private TextView messageText;
   /**
    * Milliseconds each message stays before its fade-out starts; it is read at each display, so a
    * change applies from the next message on.
    */
   public int displayDuration = 3000;
   /**
    * The message on screen. It is null after the action has fired or the banner is hidden, which
    * turns later action taps into no-ops.
    */
   private BannerMessage current;
   /**
    * Decides in enqueueMessage whether a new message shows now or waits in the queue.
    */
   private boolean showing;
   private final LinkedList queue;
   private View container;
   private Handler handler;

   public MessageBanner(Activity activity) {
      this.queue = new LinkedList();
      ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
      // With a non-null root, inflate attaches the layout to the content view and returns that
      // root, so bindViews searches the whole content view.
      View view = activity.getLayoutInflater().inflate(R.layout.toast, root);
      this.bindViews(view);
   }

   private void bindViews(View view) {
      this.container = view.findViewById(R.id.banner_container);
      // Stays hidden until the first message is displayed.
      this.container.setVisibility(View.GONE);
      this.messageText = (TextView) view.findViewById(R.id.banner_text);
      this.actionText = (TextView) view.findViewById(R.id.banner_action);
      this.actionText.setOnClickListener(this.onActionClick);
      this.fadeIn = new AlphaAnimation(0f, 1f);
      this.fadeOut = new AlphaAnimation(1f, 0f);
      // The fade-out is fixed at 600 ms; the fade-in duration is set again on every display.
      this.fadeOut.setDuration(600);
      this.fadeOut.setAnimationListener(new Animation.AnimationListener() {

         // Chains messages: a queued message replaces the finished one without the container ever
         // going GONE.
         public void onAnimationEnd(Animation animation) {
            BannerMessage msg = (BannerMessage) MessageBanner.this.queue.poll();
            if (msg != null) {
               MessageBanner.this.showMessage(msg);
            } else {
               MessageBanner.this.current = null;
               MessageBanner.this.container.setVisibility(View.GONE);
               MessageBanner.this.showing = false;
            }
         }

         public void onAnimationRepeat(Animation animation) {
         }

         public void onAnimationStart(Animation animation) {
         }
      });
      this.messageText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            MessageBanner.this.dismiss();
         }
      });
      // Bound to the main looper, so hideTask and its animation run on the UI thread.
      this.handler = new Handler(Looper.getMainLooper());
   }

   private void showMessage(BannerMessage msg) {
      this.displayMessage(msg, false);
   }

   private final Runnable hideTask = new Runnable() {
      public void run() {
         // Hiding always goes through fadeOut, so its listener decides whether the next message
         // appears.
         MessageBanner.this.container.startAnimation(MessageBanner.this.fadeOut);
      }
   };

   private final View.OnClickListener onActionClick = new View.OnClickListener() {
      public void onClick(View v) {
         if (MessageBanner.this.actionCallback != null) {
            if (MessageBanner.this.current == null)
               return;

            // The payload goes to the callback first. Then current is cleared and the pending
            // delayed hide is removed and run now, so the banner fades out immediately and is not
            // hidden twice.
            MessageBanner.this.actionCallback.onAction(MessageBanner.this.current.payload);
            MessageBanner.this.current = null;
            MessageBanner.this.handler.removeCallbacks(MessageBanner.this.hideTask);
            MessageBanner.this.hideTask.run();
         }

      }
   };

   /**
    * removeAnimations true makes the fade-in instant; showMessage passes false, giving a 600 ms
    * fade-in.
    */
   private void displayMessage(BannerMessage msg, boolean removeAnimations) {
      this.showing = true;
      this.container.setVisibility(View.VISIBLE);
      this.current = msg;
      this.messageText.setText(msg.text);
      if (msg.actionText != null) {
         // Left-aligned, which leaves room for the action text.
         this.messageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
         this.actionText.setVisibility(View.VISIBLE);
         this.actionText.setText(msg.actionText);
         // Draws iconRes to the left of the action text; 0 means no drawable, which is what show
         // passes.
         this.actionText.setCompoundDrawablesWithIntrinsicBounds(msg.iconRes, 0, 0, 0);
      } else {
         this.messageText.setGravity(Gravity.CENTER);
         this.actionText.setVisibility(View.GONE);
      }

      this.fadeIn.setDuration(removeAnimations ? 0 : 600);
      this.container.startAnimation(this.fadeIn);
      // One hideTask is posted per display; dismiss and an action tap remove it before it fires.
      this.handler.postDelayed(this.hideTask, displayDuration);
   }

   private void enqueueText(String text, String action, int icon) {
      this.enqueueMessage(text, action, icon, null);
   }

   // Shows the message now, or queues it while another one is on screen
   private void enqueueMessage(String text, String action, int icon, Parcelable parcelable) {
      BannerMessage msg = new BannerMessage(text, action, icon, parcelable);
      if (!this.showing) {
         this.showMessage(msg);
      } else {
         this.queue.add(msg);
      }
   }


   /**
    * Hides at once without the fade-out, so the fadeOut listener never runs. Queued messages stay
    * in the queue, and the next enqueue shows its message immediately because showing is false.
    */
   public void dismiss() {
      this.handler.removeCallbacks(this.hideTask);
      this.container.setVisibility(View.GONE);
      this.current = null;
      this.showing = false;
   }

   public void setActionCallback(ActionCallback actionCallback) {
      this.actionCallback = actionCallback;
   }

   /**
    * A null action centres the text and hides the action view.
    */
   public void show(String text, String action) {
      this.enqueueText(text, action, 0);
   }

   public interface ActionCallback {
      void onAction(Parcelable obj);
   }

   /**
    * writeToParcel and the Parcel constructor must keep the same field order (text, actionText,
    * iconRes, payload); changing one without the other misreads every field after it.
    */
   private static class BannerMessage implements Parcelable {

      final String text;
      final String actionText;
      final int iconRes;
      final Parcelable payload;

      BannerMessage(String msg, String actionMsg, int icon, Parcelable content) {
         this.text = msg;
         this.actionText = actionMsg;
         this.iconRes = icon;
         this.payload = content;
      }

      BannerMessage(Parcel source) {
         this.text = source.readString();
         this.actionText = source.readString();
         this.iconRes = source.readInt();
         // From API 33 the class-typed readParcelable overload is used; older releases take the
         // classloader-only form.
         this.payload = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? source.readParcelable(this.getClass().getClassLoader(), Parcelable.class) : source.readParcelable(this.getClass().getClassLoader());
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(this.text);
         dest.writeString(this.actionText);
         dest.writeInt(this.iconRes);
         dest.writeParcelable(this.payload, 0);
      }

      public static final Creator<BannerMessage> CREATOR = new Creator<BannerMessage>() {
         @Override
         public BannerMessage createFromParcel(Parcel in) {
            return new BannerMessage(in);
         }

         @Override
         public BannerMessage[] newArray(int size) {
            return new BannerMessage[size];
         }
      };


   }
}
