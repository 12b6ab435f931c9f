/*
 * Builds the cards of the UPN QR settings screen: a print toggle whose subtitle says why the code
 * would not print, a choice of trigger payment method, a recipient card that shows the
 * receipt-header values and opens the document renderer, and three checked text fields for IBAN,
 * purpose code and days. Each text field normalises the typed value before its check. Every save
 * runs onSaved, so refresh rebuilds the cards and each subtitle rereads UpnQrSettings.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.Intent;
import android.text.InputType;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.payment_methods.PaymentMethod;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.upn_qr.Iban;
import si.valrinia.POS_local.upn_qr.UpnQrRecipient;
import si.valrinia.POS_local.upn_qr.UpnQrSettings;

/**
 * Card screen for the UPN QR code printed on receipts: the on/off toggle, the
 * payment method that triggers it, the recipient and the IBAN, purpose code and
 * days-to-due settings. Values are stored through {@link UpnQrSettings}.
 */
public class UpnQrNastavitveActivity extends CardMenuActivity
{
	/**
	 * Length limit used only by the recipient subtitle to flag truncation; for example, a
	 * 40-character street address makes the subtitle end with "(skrajšano na 33 znakov)".
	 */
	private static final int NAME_MAX = 33;

	/**
	 * Shared by the stored cards so that saving any value rebuilds the cards, letting subtitles
	 * such as the toggle warning reflect the new value.
	 */
	private final Runnable onSaved = new Runnable()
	{
		@Override public void run() { refresh(); }
	};

	@Override
	protected String screenTitle()
	{
		return "UPN QR na računu";
	}

	@Override
	protected List<CardItem> cards()
	{
		List<CardItem> cards = new ArrayList<CardItem>();

		cards.add(StoredChoice.toggle("Natisni UPN QR pri plačilu s TRR",
				"upn_qr_vklop", "false", "true", false, onSaved)
				.withSubtitle(new CardItem.Subtitle()
				{
					@Override
					public String read()
					{
						// While printing is off the subtitle stays empty; when on, any reason from
						// UpnQrSettings.problem() is shown as why the code will not be printed.
						if (!UpnQrSettings.isOn()) return "";
						String problem = UpnQrSettings.problem();
						return problem == null ? "" : "Ne bo natisnjen: " + problem + ".";
					}
				}));

		cards.add(triggerMethod());
		cards.add(recipient());

		// Typed text goes through Iban.normalise before the check; problem returns null to accept
		// and a message otherwise.
		cards.add(StoredText.checked(this, "IBAN prejemnika",
				"upn_qr_iban", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "",
				new StoredText.Check()
				{
					@Override public String normalise(String typed) { return Iban.normalise(typed); }
					@Override public String problem(String iban)
					{
						return Iban.isValidSlovenian(iban) ? null
								: "IBAN ni veljaven. Vpišite slovenski IBAN: SI in 17 števk.";
					}
				}, onSaved));

		cards.add(StoredText.checked(this, "Koda namena",
				"upn_qr_koda_namena", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "GDSV",
				new StoredText.Check()
				{
					// Trimmed and upper-cased first, so " gdsv " is checked and stored as GDSV.
					@Override public String normalise(String typed) { return typed.trim().toUpperCase(); }
					@Override public String problem(String code)
					{
						return UpnQrSettings.isPurposeCode(code) ? null
								: "Koda namena so štiri črke, na primer GDSV.";
					}
				}, onSaved));

		cards.add(StoredText.checked(this, "Število dni valute",
				"upn_qr_dni_valute", InputType.TYPE_CLASS_NUMBER, String.valueOf(8),
				new StoredText.Check()
				{
					@Override public String normalise(String typed) { return typed.trim(); }
					@Override public String problem(String days)
					{
						// Accepted only when UpnQrSettings.parseDays gives a non-null value; the
						// default is 8.
						return UpnQrSettings.parseDays(days) == null ? "Vpišite število dni od 0 do 365." : null;
					}
				}, onSaved));

		return cards;
	}

	/**
	 * The payment method whose use prints the UPN QR, chosen from the custom
	 * payment methods. Without any, the card opens the payment methods screen.
	 */
	private CardItem triggerMethod()
	{
		// Names are collected once when the cards are built, so the choice list, the read index
		// and the subtitle all use this same snapshot.
		final List<String> names = new ArrayList<String>();
		for (PaymentMethod method : PaymentMethods.custom()) names.add(method.name);

		if (names.isEmpty())
			return CardItem.opens("Način plačila za UPN QR", new Runnable()
			{
				@Override public void run()
				{
					startActivity(new Intent(UpnQrNastavitveActivity.this, NaciniPlacilaActivity.class));
				}
			}).withSubtitle("Najprej dodajte način plačila TRR v Načinih plačila.");

		return CardItem.choice("Način plačila za UPN QR", names.toArray(new String[]{}),
				new CardItem.Selection()
				{
					// indexOf gives -1 when the stored method is not among the current names.
					@Override public int read() { return names.indexOf(UpnQrSettings.triggerMethod()); }
				},
				new CardItem.OnChosen()
				{
					@Override public void chosen(int index)
					{
						// Stores the chosen name rather than its index, then refreshes so the
						// subtitle re-checks it.
						UpnQrSettings.setTriggerMethod(names.get(index));
						refresh();
					}
				})
				.withSubtitle(new CardItem.Subtitle()
				{
					@Override public String read()
					{
						// Two checks in order: the stored name must be one of the custom methods,
						// then also among the enabled ones; empty means both pass.
						if (!names.contains(UpnQrSettings.triggerMethod())) return "Izberite način plačila.";
						if (!PaymentMethods.enabledNames().contains(UpnQrSettings.triggerMethod()))
							return "Ta način plačila je izklopljen v Načinih plačila.";
						return "";
					}
				});
	}

	/**
	 * The recipient comes from the receipt header; the card shows it and opens
	 * the document renderer rather than an editor.
	 */
	private CardItem recipient()
	{
		return CardItem.opens("Prejemnik", new Runnable()
		{
			@Override public void run()
			{
				// Opened with empty content.
				Intent preview = new Intent(UpnQrNastavitveActivity.this, ADocumentRenderer.class);
				preview.putExtra("contentToPrint", new ArrayList<String>());
				startActivity(preview);
			}
		}).withSubtitle(new CardItem.Subtitle()
				{
					@Override public String read()
					{
						// An empty name means the header is not filled; otherwise name, address
						// and city are joined with commas, and the note is added if any one of the
						// three exceeds NAME_MAX.
						UpnQrRecipient r = UpnQrSettings.recipient();
						if (r.name.isEmpty()) return "Iz glave računa, ki še ni izpolnjena.";
						String shown = r.name + ", " + r.address + ", " + r.city;
						if (r.name.length() > NAME_MAX || r.address.length() > NAME_MAX || r.city.length() > NAME_MAX)
							shown += " (skrajšano na " + NAME_MAX + " znakov)";
						return shown;
					}
				});
	}
}
