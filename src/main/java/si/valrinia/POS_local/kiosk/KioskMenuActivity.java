/*
 * The activity builds its entire view tree in code during onCreate and keeps every list in step
 * with two pieces of shared state: the selected category index and the cart held by KioskCart.
 * Each action that changes the cart ends the same way: it adds an article from a tile, steps a
 * quantity, closes the upsell dialog or returns to the screen. The grid is rebound so its quantity
 * badges update, then refreshCart rebuilds the checkout rows and total. The images listener is
 * registered in onResume and removed in onPause, so image changes rebind the lists only while the
 * screen is in front.
 */
package si.valrinia.POS_local.kiosk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * The kiosk menu: the top bar names the shop, the left rail selects one category and the
 * right side shows only its articles; the cart sits in a panel at the bottom.
 *
 * <p>Photos come from {@link KioskImages}: a category or article with a picture file shows
 * it; without one the colored tile stands in for the picture. Images are looked up at bind
 * time, and a change reported by {@link KioskImages} rebinds both lists.
 */
public class KioskMenuActivity extends KioskScreen {

	/**
	 * Filled once in onCreate and never reloaded, so a menu change shows only when the activity is
	 * created again.
	 */
	private List<KioskMenu.Category> categories = new ArrayList<>();
	private KioskImages images;
	/**
	 * Index into categories that both adapters read. Readers clamp it with Math.min against the
	 * last index rather than trusting it to be in range.
	 */
	private int selected = 0;

	/**
	 * Both adapters stay null if onCreate returns early, which is why imagesChanged and onResume
	 * test them before use.
	 */
	private CategoryAdapter rail;
	private ArticleAdapter articles;

	private LinearLayout cartLines;
	private KioskUi.CappedScrollView cartScroll;
	private TextView cartTotal, cartEmpty, order;
	private View cartFull;
	/**
	 * Cart line count at the last refreshCart. Starting at 0 means the first refresh that finds
	 * items also scrolls the cart to its end.
	 */
	private int shownLineCount;

	/** Pixel widths of an article cell and a category cell, used to subsample decoded images. */
	private int articlePx = 1, categoryPx = 1;

	/**
	 * A single instance is kept in a field so that removeListener in onPause can drop the same
	 * object that addListener registered.
	 */
	private final Runnable imagesChanged = () -> {
		if (rail != null) rail.notifyDataSetChanged();
		if (articles != null) articles.notifyDataSetChanged();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the activity is already finishing after the superclass setup, no views are built and
		// every view field stays null.
		if (isFinishing()) return;

		categories = KioskMenu.categories();
		images = KioskImages.get(this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(KioskUi.BACKGROUND);

		root.addView(topBar());
		root.addView(KioskUi.rule(this), hairline());

		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.HORIZONTAL);
		// These two weights match the 0.77 and 0.23 factors in gridView that size decoded images,
		// so changing one pair means changing the other.
		body.addView(railView(), new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.23f));
		body.addView(gridView(), new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.77f));
		// A zero height with weight 1 makes the body take whatever height the top bar and checkout
		// panel leave over.
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
		bodyParams.topMargin = KioskUi.dp(this, 8);
		root.addView(body, bodyParams);

		root.addView(KioskUi.rule(this), hairline());
		root.addView(checkoutPanel(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		setContentView(root);
		// This must run after checkoutPanel has created cartEmpty, cartFull, order and the other
		// cart views, because it reads all of them.
		refreshCart();
	}

	@Override protected void onResume() {
		super.onResume();
		KioskImages.addListener(imagesChanged);
		// Coming back to this screen: redraw the quantity badges and the cart.
		if (articles != null) {
			imagesChanged.run();
			refreshCart();
		}
	}

	@Override protected void onPause() {
		KioskImages.removeListener(imagesChanged);
		super.onPause();
	}

	// ---- Top bar ----------------------------------------------------------------

	private View topBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(KioskUi.BAR);
		int pad = KioskUi.dp(this, 20);
		bar.setPadding(pad, pad, pad, pad);

		LinearLayout titles = new LinearLayout(this);
		titles.setOrientation(LinearLayout.VERTICAL);
		String shop = shopName();
		// Without a shop name the prompt takes the large style alone. With one, the name is
		// ellipsized on a single line and the prompt follows in smaller type.
		if (shop.isEmpty()) {
			titles.addView(KioskUi.text(this, "Izberite", 40, KioskUi.TEXT, true));
		} else {
			TextView name = KioskUi.text(this, shop, 40, KioskUi.TEXT, true);
			name.setSingleLine(true);
			name.setEllipsize(TextUtils.TruncateAt.END);
			titles.addView(name);
			titles.addView(KioskUi.text(this, "Izberite", 24, KioskUi.TEXT_SECONDARY, false));
		}
		// Zero width with weight 1 gives the titles only the space the cancel button leaves, so a
		// long shop name is cut short rather than pushing the button off the bar.
		bar.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

		TextView cancel = KioskUi.secondaryButton(this, "Prekliči");
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		cancel.setMinHeight(KioskUi.dp(this, 72));
		cancel.setMinWidth(KioskUi.dp(this, 180));
		cancel.setOnClickListener(v -> confirmCancel());
		bar.addView(cancel);
		return bar;
	}

	/**
	 * Returns "" when the header map or the key is missing. For example, a stored "Shop\nEast "
	 * becomes "Shop East".
	 */
	private static String shopName() {
		// The company name from the persisted invoice header, on one line.
		Map<String, String> header = PersistentMap.Get("persistInvoiceHeaderContent");
		if (header == null) return "";
		String name = header.get("Ime podjetja");
		return name == null ? "" : name.replace('\n', ' ').trim();
	}

	// ---- Category rail ----------------------------------------------------------

	private View railView() {
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		int pad = KioskUi.dp(this, 8);
		list.setPadding(KioskUi.dp(this, 14), 0, pad, pad);
		list.setClipToPadding(false);
		rail = new CategoryAdapter();
		list.setAdapter(rail);
		return list;
	}

	/**
	 * Tapping the selected card again does nothing. Otherwise both lists rebind, because the ring
	 * and fading depend on selected and the grid shows another category. The grid then jumps to
	 * its first row.
	 */
	private void select(int index) {
		if (index == selected) return;
		selected = index;
		rail.notifyDataSetChanged();
		articles.notifyDataSetChanged();
		grid.scrollToPosition(0);
	}

	// ---- Article grid -----------------------------------------------------------

	private RecyclerView grid;

	private View gridView() {
		grid = new RecyclerView(this);
		int pad = KioskUi.dp(this, 8);
		// Column count from the configured screen width, less the grid's side padding.
		int gridDp = KioskLayout.gridWidthDp(getResources().getConfiguration().screenWidthDp) - 16 - 14;
		int columns = KioskLayout.columns(gridDp);
		grid.setLayoutManager(new GridLayoutManager(this, columns));
		int screenPx = getResources().getDisplayMetrics().widthPixels;
		// For a 1080 px wide screen with 3 columns, articlePx = 1080 × 0.77 / 3 = 277 and
		// categoryPx = 1080 × 0.23 = 248. Math.max keeps both at least 1.
		articlePx = Math.max(1, (int) (screenPx * 0.77f / columns));
		categoryPx = Math.max(1, (int) (screenPx * 0.23f));
		grid.setPadding(pad, 0, KioskUi.dp(this, 14), pad);
		grid.setClipToPadding(false);
		articles = new ArticleAdapter();
		grid.setAdapter(articles);
		return grid;
	}

	/**
	 * An empty menu yields a new empty list, so the grid reports zero items; otherwise an
	 * out-of-range selected falls back to the last category.
	 */
	private List<KioskMenu.Tile> shownTiles() {
		if (categories.isEmpty()) return new ArrayList<>();
		return categories.get(Math.min(selected, categories.size() - 1)).tiles;
	}

	private int shownColor() {
		if (categories.isEmpty()) return KioskUi.ACCENT;
		return KioskUi.categoryColor(categories.get(Math.min(selected, categories.size() - 1)).color);
	}

	/**
	 * If the add fails, a toast is shown and the method returns before any rebinding or upsell, so
	 * the screen keeps showing the cart as it was.
	 */
	private void onTile(KioskMenu.Tile tile) {
		try {
			KioskCart.add(tile.code);
		} catch (Exception e) {
			Toast.makeText(this, "Artikla ni mogoče dodati", Toast.LENGTH_LONG).show();
			return;
		}
		articles.notifyDataSetChanged();
		refreshCart();
		offerMore(tile.category);
	}

	/**
	 * The rule decides from three inputs: the category just added, the categories already in the
	 * cart and whether an offer was made before.
	 */
	private void offerMore(String addedCategory) {
		List<String> offer = KioskSettings.upsellRule()
				.suggestionsAfter(addedCategory, KioskCart.categories(), KioskCart.wasUpsellOffered());
		List<KioskMenu.Category> from = KioskMenu.named(offer);
		if (from.isEmpty()) return;
		// The flag is set before the dialog opens, so later adds pass true as the already-offered
		// argument even while the dialog is still showing.
		KioskCart.markUpsellOffered();
		// The dialog may change the cart, so its close callback repeats the same grid rebind and
		// cart refresh as onTile.
		KioskUpsellDialog.show(this, from, () -> {
			articles.notifyDataSetChanged();
			refreshCart();
		});
	}

	// ---- Checkout panel ---------------------------------------------------------

	private View checkoutPanel() {
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(KioskUi.BAR);
		int pad = KioskUi.dp(this, 20);
		panel.setPadding(pad, pad, pad, pad);

		cartEmpty = KioskUi.text(this, "Košarica je prazna", 24, KioskUi.TEXT_SECONDARY, true);
		cartEmpty.setGravity(Gravity.CENTER_VERTICAL);
		cartEmpty.setMinHeight(KioskUi.dp(this, 64));
		panel.addView(cartEmpty, wide());

		LinearLayout full = new LinearLayout(this);
		full.setOrientation(LinearLayout.VERTICAL);
		cartFull = full;

		full.addView(KioskUi.text(this, "Vaše naročilo", 24, KioskUi.TEXT, true));

		cartScroll = new KioskUi.CappedScrollView(this);
		// The cart list stops growing at 30% of the screen height and scrolls beyond that, for
		// example 576 px on a 1920 px tall screen.
		cartScroll.setMaxHeight(Math.round(getResources().getDisplayMetrics().heightPixels * 0.3f));
		cartLines = new LinearLayout(this);
		cartLines.setOrientation(LinearLayout.VERTICAL);
		cartScroll.addView(cartLines);
		LinearLayout.LayoutParams scrollParams = wide();
		scrollParams.topMargin = KioskUi.dp(this, 12);
		full.addView(cartScroll, scrollParams);

		LinearLayout totalRow = new LinearLayout(this);
		totalRow.setOrientation(LinearLayout.HORIZONTAL);
		totalRow.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams totalRowParams = wide();
		totalRowParams.topMargin = KioskUi.dp(this, 12);

		LinearLayout sum = new LinearLayout(this);
		sum.setOrientation(LinearLayout.HORIZONTAL);
		sum.setGravity(Gravity.CENTER_VERTICAL);
		sum.addView(KioskUi.text(this, "Skupaj  ", 24, KioskUi.TEXT_SECONDARY, false));
		cartTotal = KioskUi.text(this, "", 36, KioskUi.TEXT, true);
		sum.addView(cartTotal);
		totalRow.addView(sum, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

		order = KioskUi.finishButton(this, "Naroči");
		order.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		order.setOnClickListener(v -> {
			// The button is also disabled by refreshCart when the cart is empty; this check keeps
			// an empty cart from reaching payment in any case.
			if (KioskCart.isEmpty()) return;
			startActivity(new Intent(this, KioskPaymentActivity.class));
		});
		totalRow.addView(order, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
		full.addView(totalRow, totalRowParams);

		panel.addView(full, wide());
		return panel;
	}

	/**
	 * Each call throws away every cart row and rebuilds all of them from KioskCart.items(), so no
	 * row ever holds an older copy of an item.
	 */
	private void refreshCart() {
		List<KioskCart.Item> items = KioskCart.items();
		boolean empty = items.isEmpty();
		cartEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
		cartFull.setVisibility(empty ? View.GONE : View.VISIBLE);
		order.setEnabled(!empty);

		cartLines.removeAllViews();
		for (KioskCart.Item item : items) cartLines.addView(cartLine(item), spaced());

		cartTotal.setText(KioskUi.money(KioskCart.total()));
		// Only a higher count than last time scrolls. A removed line or a changed quantity keeps
		// the user's scroll position.
		if (items.size() > shownLineCount) {
			// A line was added: scroll to it once the new content has been laid out.
			cartScroll.post(() -> cartScroll.fullScroll(View.FOCUS_DOWN));
		}
		shownLineCount = items.size();
	}

	private LinearLayout cartLine(KioskCart.Item item) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int pad = KioskUi.dp(this, 10);
		row.setPadding(KioskUi.dp(this, 16), pad, KioskUi.dp(this, 16), pad);
		row.setBackground(KioskUi.rounded(this, KioskUi.SURFACE, KioskUi.LINE));

		TextView name = KioskUi.text(this, item.name, 22, KioskUi.TEXT, true);
		name.setMaxLines(2);
		name.setEllipsize(TextUtils.TruncateAt.END);
		row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

		// Each lambda captures the item and its quantity as of this rebuild. This is correct
		// because every change rebuilds the rows. For example, at quantity 1 the minus button asks
		// KioskCart for quantity 0.
		row.addView(stepper("−", () -> change(item, item.quantity - 1)));
		TextView quantity = KioskUi.text(this, String.valueOf(item.quantity), 24, KioskUi.TEXT, true);
		quantity.setGravity(Gravity.CENTER);
		quantity.setMinWidth(KioskUi.dp(this, 60));
		row.addView(quantity);
		row.addView(stepper("+", () -> change(item, item.quantity + 1)));

		TextView total = KioskUi.text(this, KioskUi.money(item.total), 24, KioskUi.TEXT, true);
		total.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		total.setMinWidth(KioskUi.dp(this, 140));
		row.addView(total);
		return row;
	}

	private TextView stepper(String label, Runnable onTap) {
		TextView button = KioskUi.secondaryButton(this, label);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		int size = KioskUi.dp(this, 68);
		button.setMinHeight(size);
		button.setMinWidth(size);
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(v -> onTap.run());
		return button;
	}

	/**
	 * Unlike onTile, the rebind and refresh run even after a failure, so the screen always ends up
	 * matching whatever state KioskCart kept.
	 */
	private void change(KioskCart.Item item, int quantity) {
		try {
			KioskCart.setQuantity(item.code, quantity);
		} catch (Exception e) {
			Toast.makeText(this, "Količine ni mogoče spremeniti", Toast.LENGTH_LONG).show();
		}
		articles.notifyDataSetChanged();
		refreshCart();
	}

	private void confirmCancel() {
		// With nothing chosen there is nothing to lose, so the screen leaves without asking.
		if (KioskCart.isEmpty()) {
			KioskActivity.backToStart(this);
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("Prekličem naročilo?")
				.setMessage("Vse izbrano bo odstranjeno.")
				.setPositiveButton("Prekliči naročilo", (d, w) -> KioskActivity.backToStart(this))
				.setNegativeButton("Nadaljuj", null)
				.show();
	}

	// ---- Adapters ---------------------------------------------------------------

	/**
	 * One category card in the rail, drawn in the category's own color; the selected card
	 * is fully opaque and ringed, the others are slightly faded.
	 */
	private final class CategoryHolder extends RecyclerView.ViewHolder {
		private final KioskUi.AspectFrame card;
		private final LinearLayout pictured;
		private final ImageView image;
		private final TextView caption, fallback;

		CategoryHolder() {
			// The plain outer frame carries the vertical gap between cards as margins, while the
			// inner card carries the background, clipping and click.
			super(new FrameLayout(KioskMenuActivity.this));
			FrameLayout outer = (FrameLayout) itemView;
			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			int margin = KioskUi.dp(KioskMenuActivity.this, 6);
			params.setMargins(0, margin, 0, margin);
			outer.setLayoutParams(params);

			// The 0.8 ratio matches the height factor that showImage passes when decoding the
			// category picture.
			card = new KioskUi.AspectFrame(KioskMenuActivity.this, 0.8f);
			card.setClipToOutline(true);
			card.setClickable(true);
			outer.addView(card, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

			// With a photo, the name is shown as a caption below it.
			pictured = new LinearLayout(KioskMenuActivity.this);
			pictured.setOrientation(LinearLayout.VERTICAL);
			image = new ImageView(KioskMenuActivity.this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pictured.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
			caption = KioskUi.text(KioskMenuActivity.this, "", 20, KioskUi.ON_DARK, true);
			caption.setGravity(Gravity.CENTER);
			caption.setMaxLines(2);
			caption.setEllipsize(TextUtils.TruncateAt.END);
			int captionPad = KioskUi.dp(KioskMenuActivity.this, 10);
			caption.setPadding(captionPad, captionPad, captionPad, captionPad);
			pictured.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			// Hidden until showImage finds a file; at most one of pictured and fallback is visible
			// at any time.
			pictured.setVisibility(View.GONE);
			card.addView(pictured, matchParent());

			fallback = KioskUi.text(KioskMenuActivity.this, "", 30, KioskUi.ON_DARK, true);
			fallback.setGravity(Gravity.CENTER);
			fallback.setMaxLines(3);
			int pad = KioskUi.dp(KioskMenuActivity.this, 12);
			fallback.setPadding(pad, pad, pad, pad);
			// Autosizing from 16 to 34 sp in 1 sp steps lets long category names fit inside the
			// card.
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(fallback, 16, 34, 1, TypedValue.COMPLEX_UNIT_SP);
			card.addView(fallback, matchParent());
		}

		void bind(KioskMenu.Category category, int position) {
			int color = KioskUi.categoryColor(category.color);
			int onColor = KioskUi.textOn(color);
			// Whether a card counts as selected is fixed at bind time, which is why select rebinds
			// the whole rail.
			boolean on = position == selected;
			card.setBackground(KioskUi.rounded(KioskMenuActivity.this, color, 0));
			fallback.setText(category.name);
			fallback.setTextColor(onColor);
			caption.setText(category.name);
			caption.setTextColor(onColor);
			card.setForeground(on ? ring() : null);
			card.setAlpha(on ? 1f : 0.82f);
			// The bound position is captured here; it stays valid because every change to
			// selection or images rebinds the rail.
			card.setOnClickListener(v -> select(position));
			showImage(images.category(category.key));
		}

		/**
		 * Visibility follows whether a file exists, and into is called even when picture is null.
		 * The requested height is categoryPx × 0.8, for example 248 → 198 px.
		 */
		void showImage(File picture) {
			pictured.setVisibility(picture == null ? View.GONE : View.VISIBLE);
			fallback.setVisibility(picture == null ? View.VISIBLE : View.GONE);
			images.into(image, picture, categoryPx, (int) (categoryPx * 0.8f));
		}

		/**
		 * Two rings, so the selection shows on any category color: an ink ring with a
		 * surface-colored ring inset inside it.
		 */
		private Drawable ring() {
			// The ink ring is 5 dp wide. The surface-colored layer is inset by those same 5 dp, so
			// its 3 dp stroke sits just inside the ink ring.
			int outer = KioskUi.dp(KioskMenuActivity.this, 5), inner = KioskUi.dp(KioskMenuActivity.this, 3);
			GradientDrawable ink = new GradientDrawable();
			ink.setColor(Color.TRANSPARENT);
			ink.setCornerRadius(KioskUi.dp(KioskMenuActivity.this, 4));
			ink.setStroke(outer, KioskUi.TEXT);
			GradientDrawable white = new GradientDrawable();
			white.setColor(Color.TRANSPARENT);
			white.setStroke(inner, KioskUi.SURFACE);
			LayerDrawable ring = new LayerDrawable(new Drawable[] { ink, white });
			ring.setLayerInset(1, outer, outer, outer, outer);
			return ring;
		}
	}

	private final class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
		@Override public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new CategoryHolder();
		}

		@Override public void onBindViewHolder(CategoryHolder holder, int position) {
			// Rail positions index categories directly, unlike the grid, which goes through the
			// clamped shownTiles.
			holder.bind(categories.get(position), position);
		}

		@Override public int getItemCount() { return categories.size(); }
	}

	private final class ArticleHolder extends RecyclerView.ViewHolder {
		private final TextView name, price, badge, fallback;
		private final ImageView image;

		ArticleHolder() {
			super(new FrameLayout(KioskMenuActivity.this));
			FrameLayout card = (FrameLayout) itemView;
			int margin = KioskUi.dp(KioskMenuActivity.this, 6);
			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			params.setMargins(margin, margin, margin, margin);
			card.setLayoutParams(params);
			card.setBackground(KioskUi.rounded(KioskMenuActivity.this, KioskUi.SURFACE, KioskUi.LINE));
			card.setClipToOutline(true);
			card.setClickable(true);
			card.setForeground(getDrawable(android.R.drawable.list_selector_background));

			LinearLayout column = new LinearLayout(KioskMenuActivity.this);
			column.setOrientation(LinearLayout.VERTICAL);

			// The aspect frame is what gives the card its height.
			KioskUi.AspectFrame picture = new KioskUi.AspectFrame(KioskMenuActivity.this, 0.75f);
			fallback = KioskUi.text(KioskMenuActivity.this, "", 48, KioskUi.TEXT, true);
			fallback.setGravity(Gravity.CENTER);
			fallback.setMaxLines(3);
			// Extra top padding keeps the name clear of the quantity badge in the corner.
			int fallbackPad = KioskUi.dp(KioskMenuActivity.this, 16);
			int badgeClear = KioskUi.dp(KioskMenuActivity.this, 60);
			// The 60 dp top padding leaves room for the 52 dp badge, which sits 12 dp below the
			// top of the card.
			fallback.setPadding(fallbackPad, badgeClear, fallbackPad, fallbackPad);
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(fallback, 18, 44, 2, TypedValue.COMPLEX_UNIT_SP);
			picture.addView(fallback, matchParent());

			image = new ImageView(KioskMenuActivity.this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The image is added after the fallback, so when it is shown it is drawn over the
			// fallback within the same frame.
			image.setVisibility(View.GONE);
			picture.addView(image, matchParent());
			column.addView(picture, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

			LinearLayout labels = new LinearLayout(KioskMenuActivity.this);
			labels.setOrientation(LinearLayout.VERTICAL);
			int pad = KioskUi.dp(KioskMenuActivity.this, 14);
			labels.setPadding(pad, pad, pad, pad);

			name = KioskUi.text(KioskMenuActivity.this, "", 22, KioskUi.TEXT, true);
			// A fixed two lines, so the prices line up across cards.
			name.setLines(2);
			name.setEllipsize(TextUtils.TruncateAt.END);
			labels.addView(name);

			price = KioskUi.text(KioskMenuActivity.this, "", 24, KioskUi.ACCENT, true);
			LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			priceParams.topMargin = KioskUi.dp(KioskMenuActivity.this, 6);
			labels.addView(price, priceParams);
			column.addView(labels);
			card.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

			badge = KioskUi.text(KioskMenuActivity.this, "", 22, KioskUi.ON_DARK, true);
			badge.setGravity(Gravity.CENTER);
			int size = KioskUi.dp(KioskMenuActivity.this, 52);
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(KioskUi.ACCENT);
			// A surface-colored outline so the badge stands out over a photo as well.
			dot.setStroke(KioskUi.dp(KioskMenuActivity.this, 3), KioskUi.SURFACE);
			badge.setBackground(dot);
			FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
			// margin × 2 places the badge 12 dp in from the top and end edges of the card.
			badgeParams.setMargins(0, margin * 2, margin * 2, 0);
			card.addView(badge, badgeParams);
		}

		void bind(KioskMenu.Tile tile, int categoryColor) {
			name.setText(tile.name);
			price.setText(KioskUi.money(tile.price));

			fallback.setText(tile.name);
			fallback.setBackgroundColor(KioskUi.tint(categoryColor));
			fallback.setTextColor(KioskUi.textOnTint(categoryColor));

			// The badge reads the live cart quantity and is hidden at zero, so every cart change
			// must rebind the grid for the badges to stay correct.
			int quantity = KioskCart.quantityOf(tile.code);
			badge.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
			badge.setText(String.valueOf(quantity));

			itemView.setOnClickListener(v -> onTile(tile));
			// Article pictures are looked up by the result of TillCatalogue.sifraOf on the tile
			// code, not by the code itself.
			showImage(images.article(TillCatalogue.sifraOf(tile.code)));
		}

		void showImage(File picture) {
			image.setVisibility(picture == null ? View.GONE : View.VISIBLE);
			// The decode height is articlePx × 0.75, for example 277 → 207 px. The fallback stays
			// visible underneath, so only the image view is toggled.
			images.into(image, picture, articlePx, (int) (articlePx * 0.75f));
		}
	}

	private final class ArticleAdapter extends RecyclerView.Adapter<ArticleHolder> {
		@Override public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ArticleHolder();
		}

		@Override public void onBindViewHolder(ArticleHolder holder, int position) {
			// shownTiles and shownColor are computed again on each bind, so a selection change is
			// seen as soon as the adapter is notified.
			holder.bind(shownTiles().get(position), shownColor());
		}

		/**
		 * Counting through the same clamped shownTiles keeps getItemCount consistent with the
		 * positions that onBindViewHolder reads.
		 */
		@Override public int getItemCount() { return shownTiles().size(); }
	}

	// ---- Layout helpers ---------------------------------------------------------

	private static FrameLayout.LayoutParams matchParent() {
		return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
	}

	private LinearLayout.LayoutParams hairline() {
		return new LinearLayout.LayoutParams(MATCH_PARENT, KioskUi.dp(this, 1));
	}

	private static LinearLayout.LayoutParams wide() {
		return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
	}

	private LinearLayout.LayoutParams spaced() {
		LinearLayout.LayoutParams params = wide();
		// Leaves an 8 dp gap below each cart line in the scrolling list.
		params.bottomMargin = KioskUi.dp(this, 8);
		return params;
	}
}
