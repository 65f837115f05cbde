/*
 * Lists cart or order lines in a RecyclerView. Each row shows a picture, name, total price and
 * quantity, plus a stack of sub-rows for the chosen options, extras and removed ingredients. The
 * mode string given to a constructor picks the data source: "new" reads the Cart from the first
 * constructor and makes rows editable, while any other value reads the OrderItem list from the
 * second constructor and hides the quantity buttons. In "new" mode the up and down handlers change
 * quantities and write the whole cart to the database under users_carts/<user id>/<store id>.
 * Taking a quantity below one opens a confirmation dialog instead, and removeItem then deletes the
 * line, relying on the row index the down handler left in selectedPosition.
 */
package app.adapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppState;
import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Cart;
import project.iobird.menutiumandroid.models.CartProductItem;
import project.iobird.menutiumandroid.models.Element;
import project.iobird.menutiumandroid.models.Extra;
import project.iobird.menutiumandroid.models.Ingredient;
import project.iobird.menutiumandroid.models.Option;
import project.iobird.menutiumandroid.models.OrderItem;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartItemViewHolder> {

	/**
	 * Used for strings, dialogs and Glide; removeItem casts it to Activity for its toast, so an
	 * Activity must be passed whenever removal can happen.
	 */
	public final Context context;
	/**
	 * "new" selects the editable cart source; any other value selects the read-only order list. It
	 * is compared with equals, so it must not be null.
	 */
	public final String mode;
	/**
	 * Set only by the order constructor; null in "new" mode.
	 */
	public List<OrderItem> orderItems;
	/**
	 * Set only by the cart constructor; null in order mode.
	 */
	public Cart cart;
	/**
	 * Picture height applied to every row in onBindViewHolder, computed once at construction.
	 */
	public final int menuHeight;
	/**
	 * Carries the row index from the down-button handler to removeItem across the confirmation
	 * dialog; it has no meaning outside that hand-off.
	 */
	public int selectedPosition;
	public final LayoutInflater inflater;
	
	/**
	 * Holds one row's views; as an inner class, its constructor reads the adapter's mode, cart and
	 * context to wire the quantity buttons.
	 */
	public class CartItemViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView nameText, priceText, quantityText;
		public final View upButton;
		public final View downButton;
		public final ImageView picView;
		public final LinearLayout optionsContainer;

		public CartItemViewHolder(View v) {
			super(v);
			nameText =  v.findViewById(R.id.order_item_name);
			priceText = v.findViewById(R.id.order_item_price);
			quantityText = v.findViewById(R.id.order_item_count);
			upButton = v.findViewById(R.id.order_item_up);
			downButton = v.findViewById(R.id.order_item_down);
			picView = v.findViewById(R.id.order_item_Pic);
			optionsContainer = v.findViewById(R.id.options_extras_container);
			
			// Listeners are attached once per holder and look up the item by adapter position at
			// click time, so they stay correct after the holder is rebound to another row.
			if (mode.equals("new"))
			{
				upButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							CartProductItem cartItem = cart.getItemsList().get(getAdapterPosition());
							// Quantity is capped at 99, so a click at 99 does nothing. Example:
							// unit price 2.50 at quantity 3 becomes quantity 4 and total 4 × 2.50
							// = 10.00.
							if (cartItem.getQuantity() < 99)
							{
								cartItem.setQuantity(cartItem.getQuantity()+1);
								quantityText.setText(context.getString(R.string.Integer,cartItem.getQuantity()));
								cartItem.setTotalItemPrice(cartItem.getItemPrice()*(double)cartItem.getQuantity());
								priceText.setText(AppUtils.displayPrice(cartItem.getTotalItemPrice(), true, Constants.country.getId()));
								// The updated item is passed back to the cart before saving, so
								// the stored cart carries the new quantity and total.
								cart.putCartProductItem(cartItem);
								
								// Overwrites the whole stored cart at users_carts/<uid>/<store
								// id>; needs a signed-in user and a selected store, or the
								// exception is swallowed.
								Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId())).setValue(cart);
							}
						}
						catch (Exception e){ }
					}
				});
				
				downButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							CartProductItem cartItem = cart.getItemsList().get(getAdapterPosition());
							// Only quantities above one are decremented here; at one the row goes
							// to removal confirmation instead, so this button never takes a
							// quantity below one.
							if (cartItem.getQuantity() > 1) { 
								cartItem.setQuantity(cartItem.getQuantity()-1);
								quantityText.setText(context.getString(R.string.Integer,cartItem.getQuantity()));
								cartItem.setTotalItemPrice(cartItem.getItemPrice()*(double)cartItem.getQuantity());
								priceText.setText(AppUtils.displayPrice(cartItem.getTotalItemPrice(), true, Constants.country.getId()));
								cart.putCartProductItem(cartItem);
								
								// When getItems() is empty the stored node is cleared by writing
								// null; otherwise the full cart replaces it.
								if (cart.getItems().size() == 0) { 
									Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId())).setValue(null);
								} else
								{
									Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId())).setValue(cart);
								}
								
							} else
							{
								// Saved for removeItem, which runs later from the dialog.
								// NO_POSITION means the row is not currently laid out, so no
								// dialog is shown.
								selectedPosition = getAdapterPosition();
								if(selectedPosition != RecyclerView.NO_POSITION)
								{
									showRemoveConfirmation(cartItem);
								}
							}
						}
						catch (Exception e)
						{
						
						}
					}
				});
			} else
			{
				// Order rows are read-only; onBindViewHolder also hides both buttons.
				upButton.setOnClickListener(null);
				downButton.setOnClickListener(null);
			}
		}
	}

	public CartAdapter(Context context, Cart cart,String mode)
	{
		this.context = context;
		this.cart = cart;
		this.mode = mode;
		menuHeight = Constants.heightMenuOrder(context);
		inflater = LayoutInflater.from(context);
	}

	public CartAdapter(Context context, List<OrderItem> orderItems,String mode)
	{
		this.context = context;
		this.orderItems = orderItems;
		this.mode = mode;
		menuHeight = Constants.heightMenuOrder(context);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Builds one "title : value" sub-row. This overload keeps the value's spans and is used for
	 * struck-through ingredients. The view is inflated without a parent, and the caller adds it to
	 * the row's container.
	 */
	public final View createOptionView(String title, SpannableStringBuilder elements){
		View view = inflater.inflate(R.layout.cart_option_item, null);
		((TextView) view.findViewById(R.id.option_name)).setText(title);
		((TextView) view.findViewById(R.id.element_name)).setText(elements);
		return view;
	}

	/**
	 * Plain-text variant of the sub-row builder, used for options and extras.
	 */
	public final View createOptionView(String title, String elements){
		View view = inflater.inflate(R.layout.cart_option_item, null);
		((TextView) view.findViewById(R.id.option_name)).setText(title);
		((TextView) view.findViewById(R.id.element_name)).setText(elements);
		return view;
	}

	@Override
	@NonNull
	public CartItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
		View v;
		
		// attachToRoot is false because RecyclerView attaches the row itself.
		v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.cart_item, parent, false);
		
		return new CartItemViewHolder(v);
	}

	/**
	 * Yes runs removeItem and Cancel only dismisses; the index to remove comes from
	 * selectedPosition, set just before this call.
	 */
	public final void showRemoveConfirmation(final CartProductItem cartItem){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.confirm_remove_product);
		builder.setPositiveButton(R.string.yes, (dialog, which) -> removeItem(cartItem, dialog, which));
		builder.setNegativeButton(R.string.cancel_call, (dialog, which) -> dismissDialog(dialog, which));
		builder.create().show();
	}

	private void removeItem(CartProductItem cartItem, DialogInterface dialog, int which){
		try
		{
			// The item is removed both through the cart and from its list at selectedPosition, so
			// the two stay in step; the list must still hold the item at that index.
			cart.removeCartProductItem(cartItem);
			cart.getItemsList().remove(selectedPosition);
			// Same persistence rule as the down button: an empty item map clears the node,
			// otherwise the cart is rewritten.
			if (cart.getItems().size() == 0) {
				Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId())).setValue(null);
			} else
			{
				Constants.dbRef().child(String.format("users_carts/%s/%s", FirebaseAuthHelper.getCurrentUser().getUid(), AppState.selectedStore.getStoreId())).setValue(cart);
			}

			// Uses the same index so only that row is animated out; getItemCount already reflects
			// the shorter list.
			notifyItemRemoved(selectedPosition);
			// The toast appears only while items remain, so removing the last item shows none.
			if (cart.getItemsList().size() > 0)
			{
				AppUtils.showToast((Activity) context, R.string.item_remove_from_cart, 1000);
			}

			dialog.dismiss();
		}
		catch (Exception e)
		{
			// Failures are reported to Crashlytics; any changes made before the failure are kept.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Static because it uses only its dialog argument; which is ignored.
	 */
	public static void dismissDialog(DialogInterface dialog, int which){
		dialog.dismiss();
	}

	@Override
	public void onBindViewHolder(@NonNull CartItemViewHolder holder, int position) {
		String picUrl = null;
		String optionsTitle = null;
		String extrasTitle = null;
		String ingredientsTitle = null;

		ViewGroup.LayoutParams params = holder.picView.getLayoutParams();
		params.height = menuHeight;
		holder.picView.setLayoutParams(params);
		// Empty maps are the defaults, so the size checks further down simply skip items that have
		// no options, extras or ingredients.
		Map<String, Option> options = new HashMap<>();
		Map<String, Extra> extras = new HashMap<>();
		Map<String, Ingredient> ingredients = new HashMap<>();
		
		if (mode.equals("new"))
		{
			// picUrl stays null when there is no main image or its URL is empty; Glide then shows
			// loading_img, which is both its placeholder and its error drawable.
			if (cart.getItemsList().get(holder.getAdapterPosition()).getVariant().getMainImage() != null)
			{
				if (!TextUtils.isEmpty(cart.getItemsList().get(holder.getAdapterPosition()).getVariant().getMainImage().getUrl()))
				{
					picUrl = cart.getItemsList().get(holder.getAdapterPosition()).getVariant().getMainImage().getUrl();
				}
			}
			
			holder.nameText.setText(cart.getItemsList().get(holder.getAdapterPosition()).getVariant().getName());
			holder.priceText.setText(AppUtils.displayPrice(cart.getItemsList().get(holder.getAdapterPosition()).getTotalItemPrice(),true, Constants.country.getId()));
			holder.quantityText.setText(context.getString(R.string.Integer,cart.getItemsList().get(holder.getAdapterPosition()).getQuantity()));

			// Sub-rows from the previous binding are removed because holders are reused.
			if (holder.optionsContainer.getChildCount() > 0)
			{
				holder.optionsContainer.removeAllViews();
			}

			if (cart.getItemsList().get(holder.getAdapterPosition()).getOptions() != null)
			{
				options = cart.getItemsList().get(holder.getAdapterPosition()).getOptions();
			}

			if (cart.getItemsList().get(holder.getAdapterPosition()).getExtras() != null)
			{
				extras = cart.getItemsList().get(holder.getAdapterPosition()).getExtras();
				// The extras title is taken from the variant only when the item has extras.
				extrasTitle = cart.getItemsList().get(holder.getAdapterPosition()).getVariant().getExtrasTitle();
			}

			if (cart.getItemsList().get(holder.getAdapterPosition()).getIngredients() != null)
			{
				ingredients = cart.getItemsList().get(holder.getAdapterPosition()).getIngredients();
				ingredientsTitle = cart.getItemsList().get(holder.getAdapterPosition()).getVariant().getIngredientsTitle();
			}
		} else
		{
			OrderItem orderItem = orderItems.get(holder.getAdapterPosition());
			if (orderItem != null)
			{
				if (orderItem.getMainImage() != null)
				{
					picUrl = orderItem.getMainImage().getUrl();
				}
			}

			holder.nameText.setText(orderItem.getName());
			// A missing or non-positive unit price is recomputed before the total is shown.
			if (orderItem.getItemPrice() == null || orderItem.getItemPrice().doubleValue() <= 0.0)
			{
				orderItem.calculateItemPrice();
			}
			holder.priceText.setText(AppUtils.displayPrice(orderItem.getTotalItemPrice(),true, Constants.country.getId()));
			holder.quantityText.setText(context.getString(R.string.Integer,orderItem.getQuantity()));
			// INVISIBLE keeps the buttons' space, so order rows keep the same layout as cart rows.
			holder.upButton.setVisibility(View.INVISIBLE);
			holder.downButton.setVisibility(View.INVISIBLE);

			if (holder.optionsContainer.getChildCount() > 0)
			{
				holder.optionsContainer.removeAllViews();
			}

			if (orderItem.getOptions() != null)
			{
				options = orderItem.getOptions();
			}

			if (orderItem.getExtras() != null)
			{
				extras = orderItem.getExtras();
				extrasTitle = orderItem.getExtrasTitle();
			}

			if (orderItem.getIngredients() != null)
			{
				ingredients = orderItem.getIngredients();
				ingredientsTitle = orderItem.getIngredientsTitle();
			}
		}
		
		try
		{
			// Loads with low-quality request options and a 1000 ms cross-fade.
			GlideApp.with(context).load(picUrl)
			.apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
			.placeholder(R.drawable.loading_img)
			.error(R.drawable.loading_img))
			.transition(DrawableTransitionOptions.withCrossFade(1000))
			.into(holder.picView);
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			// If building the request throws, the loading image is shown directly.
			GlideApp.with(context).load(R.drawable.loading_img).apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)).into(holder.picView);
		}

		if (options.size() > 0)
		{
			for (Option option : options.values())
			{
				if (option.getElements() != null && option.getElements().size() > 0)
				{
					// An option with a null name is titled " - ".
					String elementTitle = " - ";
					if (option.getName() != null)
					{
						elementTitle = option.getName();
					}

					// keep only the part of the title before its colon
					if (elementTitle != null && elementTitle.contains(":"))
					{
						// Example: "Sauce : hot" has its colon at index 6, so substring(0, 5)
						// gives "Sauce", also dropping the character just before the colon.
						elementTitle = elementTitle.substring(0, elementTitle.indexOf(":") - 1);
					}

					// A single element uses the extra_quantity format only when its quantity is at
					// least 1; several elements use it for any non-null quantity.
					if (option.getElements().size() == 1)
					{
						Element element = option.getElements().entrySet().iterator().next().getValue();
						if (element.getExtrasTitle() != null)
						{
							// optionsTitle later titles the sub-extras row; across all options and
							// elements, the last non-null value visited wins.
							optionsTitle = element.getExtrasTitle();
						}

						if (element.getQuantity() != null && element.getQuantity()>=1){
							holder.optionsContainer.addView(createOptionView(elementTitle + " : ", context.getString(R.string.extra_quantity, element.getQuantity(), element.getName())));
						} else {
							holder.optionsContainer.addView(createOptionView(elementTitle + " : ", element.getName()));
						}
					} else
					{
						StringBuilder elementsNames = new StringBuilder();

						Iterator<Map.Entry<String, Element>> iter = option.getElements().entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<String, Element> entry = iter.next();
							Element e = entry.getValue();

							if (e.getExtrasTitle() != null)
							{
								optionsTitle = e.getExtrasTitle();
							}

							if (e.getQuantity() != null){
								elementsNames.append(context.getString(R.string.extra_quantity, e.getQuantity(), e.getName()));
							} else {
								elementsNames.append(e.getName());
							}

							// The separator goes only between entries, e.g. three elements give
							// "a, b, c".
							if (iter.hasNext())
							{
								elementsNames.append(", ");
							}
						}
						holder.optionsContainer.addView(createOptionView(elementTitle + " : ", elementsNames.toString()));
					}
				} else
				{
					// Options without an element map fall back to the single element; if reading
					// its name fails, "Unknown" is shown.
					Element singleElement = option.getElement();
					if (singleElement != null)
					{
						try
						{
							holder.optionsContainer.addView(createOptionView(option.getName() + " : ", option.getElement().getName()));
						}
						catch (Exception e)
						{
							holder.optionsContainer.addView(createOptionView(option.getName() + " : ", "Unknown"));
						}
					}
				}
			}
		}

		if (extras.size() > 0)
		{
			// Extras are split into sub-extras (isSubExtra true) and plain extras; a null flag
			// counts as plain.
			StringBuilder extrasNames = new StringBuilder();
			StringBuilder subExtrasNames = new StringBuilder();
			Iterator<Map.Entry<String, Extra>> extrasIter = extras.entrySet().iterator();
			while (extrasIter.hasNext())
			{
				Map.Entry<String, Extra> entry = extrasIter.next();
				Extra extra = entry.getValue();
				
				if(extra.isSubExtra() != null && extra.isSubExtra()){
					
					if(subExtrasNames.length() > 0){
						subExtrasNames.append(", ");
					}
					
					subExtrasNames.append(context.getString(R.string.extra_quantity, extra.getQuantity(), extra.getName()));

				} else {

					if(extrasNames.length() > 0){
						extrasNames.append(", ");
					}

					extrasNames.append(context.getString(R.string.extra_quantity, extra.getQuantity(), extra.getName()));
				}
			}

			// With neither title known, one sub-row under with_extras lists sub-extras first, then
			// plain ones, e.g. sub "A" and plain "B" give "A, B".
			if (extrasTitle == null && optionsTitle == null)
			{
				String allExtras;
				if(subExtrasNames != null && subExtrasNames.length() > 0){
					if (extrasNames != null && extrasNames.length() > 0){
						allExtras = subExtrasNames.toString() + ", " + extrasNames.toString();
					} else {
						allExtras = subExtrasNames.toString();
					}
				} else {
					if (extrasNames != null && extrasNames.length() > 0){
						allExtras = extrasNames.toString();
					} else {
						allExtras = "  ";
					}
				}
				holder.optionsContainer.addView(createOptionView(context.getString(R.string.with_extras), allExtras));
			} else {
				// Otherwise sub-extras get their own row, titled by optionsTitle cut at its colon,
				// or by supplements when that is null.
				if (subExtrasNames != null && subExtrasNames.length() > 0){
					if (optionsTitle != null && optionsTitle.contains(":"))
					{
						optionsTitle = optionsTitle.substring(0, optionsTitle.indexOf(":") - 1);
					}
					String prefix = (optionsTitle == null)?(context.getString(R.string.supplements) + " : ") : optionsTitle + " : ";
					holder.optionsContainer.addView(createOptionView(prefix, subExtrasNames.toString()));
				}

				if (extrasNames != null && extrasNames.length() > 0){
					if (extrasTitle != null && extrasTitle.contains(":"))
					{
						extrasTitle = extrasTitle.substring(0, extrasTitle.indexOf(":") - 1);
					}
					// Plain extras are titled extrasTitle + " : ", or the with_extras string as-is
					// when there is no title.
					String prefix = (extrasTitle == null)?(context.getString(R.string.with_extras)) : extrasTitle + " : ";
					holder.optionsContainer.addView(createOptionView(prefix, extrasNames.toString()));
				}
			}
		}
		
		if (ingredients.size() > 0)
		{
			// A span builder is used so each name gets its own strikethrough and red span, running
			// from indexStart to the current length; the ", " separators stay unstyled.
			SpannableStringBuilder ingredientsNames = new SpannableStringBuilder();
			Iterator<Map.Entry<String, Ingredient>> ingredientsIter = ingredients.entrySet().iterator();
			while (ingredientsIter.hasNext()) {
				Map.Entry<String, Ingredient> entry = ingredientsIter.next();
				Ingredient ing = entry.getValue();
				
				if(ingredientsNames.length() > 0){
					ingredientsNames.append(", ");
				}

				// removed ingredients are shown struck through in red
				int indexStart = ingredientsNames.length();
				ingredientsNames.append(ing.getName());
				ingredientsNames.setSpan(new StrikethroughSpan(), indexStart, ingredientsNames.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				ingredientsNames.setSpan( new ForegroundColorSpan(context.getResources().getColor(R.color.red_message)), indexStart, ingredientsNames.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
			}

			if (ingredientsNames.length() > 0)
			{
				// The default title is without_ingredients; a given title is cut at its colon like
				// option titles.
				if (ingredientsTitle == null)
				{
					ingredientsTitle = context.getString(R.string.without_ingredients);
				} else if (ingredientsTitle.contains(":"))
				{
					ingredientsTitle = ingredientsTitle.substring(0, ingredientsTitle.indexOf(":") - 1);
				}

				holder.optionsContainer.addView(createOptionView(ingredientsTitle + " : ", ingredientsNames));
			}
		}
		
	}

	@Override
	public int getItemCount() {
		// Counts the same source that onBindViewHolder reads for the mode.
		return mode.equals("new")? 
				cart.getItemsList().size() : 
					orderItems.size();
	}
}
