package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.sqlite.Cents;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.order_finishing.NarociloSent;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;
import si.valrinia.POS_local.till.TillActivity;

/**
 * Brings this till's copy of its open tables back into line with
 * Valrinia.
 *
 * The Android part, thin on purpose.  Whether to clear, and whether to
 * follow Valrinia's copy at all and with which lines, is settled in the
 * classes it consults.
 */
public final class MizeApplier {

	private MizeApplier() {}

	public static void apply(final TillActivity host, final ValriniaSyncEvent event) {
		if (host == null || event == null) return;

		// Read before the release below, so clearing skips every table that was being closed when
		// this event arrived.
		final Set<Integer> closing = MizaClosing.closingTables();

		final boolean cleared = emptyPaidMize(host, event.decision, closing);

		// release closings against what Valrinia still has open
		if (event.state != null) MizaClosing.releaseClosed(event.state.openTableNumbers());

		// Read again after the release, so tables Valrinia no longer holds open can be followed in
		// this same pass.
		final boolean followed = followValrinia(host, event.state, MizaClosing.closingTables());

		if (cleared || followed) host.refreshCurrentScreen();
	}

	/**
	 * Clears the tables the decision names.  Tables being closed are
	 * skipped.
	 *
	 * @return whether anything was cleared
	 */
	private static boolean emptyPaidMize(final TillActivity host,
																		  final MizeReconciler.Decision decision,
																		  final Set<Integer> closing) {
		if (decision == null) return false;

		final StringBuilder cleared = new StringBuilder();
		for (final Integer table : decision.clear) {
			if (closing.contains(table)) continue;

			try {
				host.getCursor(table).clearOrderList();

				// the sent mark belonged to the list that is now empty
				NarociloSent.forget(table);

				if (cleared.length() > 0) cleared.append(", ");
				cleared.append(table);
			} catch (final Exception e) {
				Log.w("ValriniaSync", "miza " + table + ": could not be cleared", e);
			}
		}

		// Written whether or not any clear succeeded, so the next sweep compares against this
		// read.
		ValriniaSyncSettings.setLastSeenOpenMize(decision.openInValrinia);

		if (cleared.length() == 0) return false;

		say(host, cleared.indexOf(",") < 0
				? "Miza " + cleared + ": racun je izdan v Birokratu, miza je izpraznjena."
				: "Mize " + cleared + ": racuni so izdani v Birokratu, mize so izpraznjene.");
		return true;
	}

	/**
	 * Follows Valrinia's copy of every open table that is not being
	 * closed.  Articles missing from this till's catalogue are reported
	 * once for all tables.
	 *
	 * @return whether any table was refreshed
	 */
	private static boolean followValrinia(final TillActivity host,
																				final MizaState state,
																				final Set<Integer> closing) {
		if (state == null) return false;

		boolean changed = false;
		int notInCatalogue = 0;

		for (final MizaState.MizaTable open : state.tables) {
			if (open == null) continue;
			if (closing.contains(open.tableNumber)) continue;

			try {
				if (follow(host, open, state.readAt)) changed = true;
			} catch (final ArticleNotInCatalogue e) {
				notInCatalogue++;
				changed = true;  // the table was rebuilt in part, the caller must refresh
			} catch (final Exception e) {
				// what is not followed this time is followed next time
				Log.w("ValriniaSync", "miza " + open.tableNumber + ": could not follow", e);
			}
		}

		if (notInCatalogue > 0) say(host,
				"Nekaterih artiklov iz Birokrata ni v sifrantu te blagajne.");

		return changed;
	}

	/** Some lines name articles missing from this till's catalogue. */
	private static class ArticleNotInCatalogue extends Exception {

		ArticleNotInCatalogue(final String message) {
			super(message);
		}
	}

	/**
	 * @return whether the table was brought into line with Valrinia
	 */
	private static boolean follow(final TillActivity host,
															  final MizaState.MizaTable open,
															  final String now) throws Exception {
		final int table = open.tableNumber;
		final ITableCursor cursor = host.getCursor(table);

		final Map<String, Double> held = NarociloSent.held(table);
		final boolean unsent = ! NarociloSent.toSend(cursor.getOrderList(), held).isEmpty();

		// an unknown send time is replaced by this read, so the grace period
		// can be measured from here on
		if (MizeAdoption.PENDING_UNKNOWN.equals(NarociloSent.pendingSince(table))) {
			NarociloSent.markPending(table, now);
			return false;
		}

		final MizeAdoption.Plan plan = MizeAdoption.plan(unsent, held, open,
				NarociloSent.pendingSince(table), now);

		if (! plan.adopts()) return false;

		final Map<String, Double> theirs = NarociloSent.quantities(cursor.getOrderList());

		if (MizeAdoption.same(MizeAdoption.quantities(plan.lines), theirs)) {
			// already in line; only the pending mark goes
			NarociloSent.settled(table);
			return false;
		}

		Log.i("ValriniaSync", "miza " + table + ": following Valrinia (" + plan.reason + "), " + plan.lines.size() + " lines");
		rebuild(cursor, plan.lines);

		// what was sent is remembered as what Valrinia holds again
		NarociloSent.remember(table, MizeAdoption.quantities(plan.lines));

		NarociloSent.settled(table);
		return true;
	}

	/**
	 * Clears the table and rebuilds it from Valrinia's lines.
	 *
	 * Articles are added through the cursor's own addArticleOnOrderList;
	 * the quantity is then set from Valrinia.  Pricing is kept from the
	 * line as shown here, otherwise taken from Valrinia.  Lines whose
	 * article is not in the catalogue are skipped and reported by
	 * throwing ArticleNotInCatalogue once the rest is written.
	 */
	private static void rebuild(final ITableCursor cursor, final List<MizaState.MizaLine> lines) throws Exception {
		final List<MizaState.MizaLine> notInCatalogue = new ArrayList<>();
		// what was on screen per line, keyed as Valrinia's lines are
		final Map<String, Row> asShownHere = new HashMap<>();

		// Snapshot taken before the list is cleared. Only the first row per key is kept for
		// pricing.
		for (final Row was : cursor.getOrderList()) {
			if (was == null || OrderLines.isSeparator(was)) continue;
			final String key = MizaLineKey.of(was);
			if (! asShownHere.containsKey(key)) {
				asShownHere.put(key, was.deepCopy());
			}
		}

		cursor.clearOrderList();

		for (final MizaState.MizaLine line : lines) {
			if (line == null) continue;

			final Row article = catalogue(line.articleCode);
			if (article == null) {
				notInCatalogue.add(line);
				continue;
			}

			final Row copy = article.deepCopy();
			// addArticleOnOrderList may merge the unit into an existing row instead of appending,
			// so growth of the list tells which happened.
			final int before = cursor.getOrderList().size();

			cursor.addArticleOnOrderList(copy);
			final List<Row> listAfter = cursor.getOrderList();
			final boolean grew = listAfter.size() > before;
			final int added = grew ? listAfter.indexOf(copy) : -1;

			if (added >= 0) {
				cursor.setAmount(added, number(line.quantity));

				// keep the pricing as it was rung up here
				final Row shown = asShownHere.get(MizaLineKey.of(line));
				if (shown != null) {
					cursor.applyPricing(added,
							OrderLines.get(shown, 2),
							OrderLines.get(shown, 9),
							shown.pricing == null ? null : shown.pricing.copy());
				}
				else {
					cursor.setPrice(added, Cents.format(line.unitPriceCents));
					cursor.setDiscount(added, number(line.discountPct));
				}

				cursor.setComment(added, line.comment == null ? "" : line.comment);
			}
			else if (! grew) {
				// no line was added: the one unit went onto an existing line,
				// which then gets Valrinia's quantity instead
				final int existing = indexOf(cursor, OrderLines.get(copy, 0));
				if (existing >= 0) {
					// The add already put one unit on that row, so it is taken back before adding
					// Valrinia's quantity: 2 becomes 3 on add, then 3 - 1 + 1.5 = 3.5.
					cursor.setAmount(existing, number(MizaLineKey.number(cursor.getAmount(existing)) - 1.0 + line.quantity));
				}
			}
		}

		// Written before the throw below, so the lines that were found stay on the table.
		cursor.flush();

		if (! notInCatalogue.isEmpty()) {
			throw new ArticleNotInCatalogue(notInCatalogue.size() + " lines");
		}
	}

	private static Row catalogue(final String code) {
		if (code == null || GGlobals.articleBySifra == null) return null;

		// Codes are trimmed before lookup, so padding from Valrinia does not miss the catalogue.
		return GGlobals.articleBySifra.get(code.trim());
	}

	private static int indexOf(final ITableCursor cursor, final String code) {
		final List<Row> rows = cursor.getOrderList();
		for (int i = 0; i < rows.size(); i++) {
			if (code.equals(OrderLines.get(rows.get(i), 0))) return i;
		}
		return -1;
	}

	private static String number(final double value) {
		// A quantity that is not a finite number is stored as "0".
		if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
		return Quantity.stored(BigDecimal.valueOf(value));
	}

	private static void say(final TillActivity host, final String message) {
		Toast.makeText(host, message, Toast.LENGTH_LONG).show();
	}
}
