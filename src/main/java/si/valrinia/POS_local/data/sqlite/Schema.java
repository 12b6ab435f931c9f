package si.valrinia.POS_local.data.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * All table definitions, DDL only: how a fresh file is built (Schema.create)
 * and how an old one is brought up (Schema.upgrade).
 */
public final class Schema {

    // Current schema version. upgrade() carries older versions forward step by step.
    public static final int VERSION = 16;

    private Schema() {
    }

    /**
     * Each step runs only for files older than its version, so an old file passes through every
     * later step in turn. Keep the steps in this order, because later statements rely on tables
     * and columns that earlier steps add.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 2) {
            // SQLite accepts ADD COLUMN with NOT NULL only when the default is not null. Existing
            // rows get 'valrinia' as origin and '' as overridden_fields, and the later steps use
            // the same pattern.
            db.execSQL("ALTER TABLE articles ADD COLUMN origin TEXT NOT NULL DEFAULT 'valrinia'");
            db.execSQL("ALTER TABLE articles ADD COLUMN overridden_fields TEXT NOT NULL DEFAULT ''");
            createSuppressed(db);
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE operators ADD COLUMN password_hash TEXT");
            db.execSQL("ALTER TABLE operators ADD COLUMN origin TEXT NOT NULL DEFAULT 'valrinia'");
            // Every operator row loses its password value here, and the password_hash column added
            // above starts NULL.
            db.execSQL("UPDATE operators SET password = NULL");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE partners ADD COLUMN origin TEXT NOT NULL DEFAULT 'valrinia'");
            db.execSQL("ALTER TABLE partners ADD COLUMN overridden_fields TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE operators ADD COLUMN password_clear TEXT");
        }
        if (oldVersion < 6) {
            createOrderCopies(db);
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE partners ADD COLUMN deactivated INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 8) {
            createOperatorRestrictions(db);
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE articles ADD COLUMN unit TEXT");
            db.execSQL("ALTER TABLE order_items ADD COLUMN unit TEXT");
        }
        if (oldVersion < 10) {
            createPaymentMethods(db);
        }
        if (oldVersion < 11) {
            createCategories(db);
        }
        if (oldVersion < 12) {
            createPremiseRegistrations(db);
            createDocumentTexts(db);
        }
        if (oldVersion < 13) {
            createPriceLists(db);
            db.execSQL("ALTER TABLE order_items ADD COLUMN catalogue_price_cents INTEGER");
            db.execSQL("ALTER TABLE order_items ADD COLUMN price_source TEXT");
            db.execSQL("ALTER TABLE order_items ADD COLUMN price_list_id TEXT");
            db.execSQL("ALTER TABLE order_items ADD COLUMN price_list_name TEXT");
        }
        // This runs only at exactly 13. A file older than 13 got price_lists from createPriceLists
        // above, which already has all_buyers, so adding the column again would fail as a
        // duplicate.
        if (oldVersion == 13) {
            db.execSQL("ALTER TABLE price_lists ADD COLUMN all_buyers INTEGER NOT NULL DEFAULT 0");
        }
        // The same reasoning applies here. Files older than 13 got these columns from
        // createPriceLists, and the upgrade treats 15 as already having them.
        if (oldVersion == 13 || oldVersion == 14) {
            // Time-of-day window (time_from/time_to) and weekdays for price lists.
            db.execSQL("ALTER TABLE price_lists ADD COLUMN time_from TEXT");
            db.execSQL("ALTER TABLE price_lists ADD COLUMN time_to TEXT");
            db.execSQL("ALTER TABLE price_lists ADD COLUMN weekdays INTEGER NOT NULL DEFAULT 0");
        }
        // A file at 15 gets only this table, and a file at 16 runs no step at all.
        if (oldVersion >= 13 && oldVersion < 16) {
            // Older versions already got the bundles table through createPriceLists.
            createPriceListBundles(db);
        }
    }

    /**
     * This builds a file directly at VERSION without calling upgrade. Every column or table an
     * upgrade step adds must also appear in the DDL here, otherwise fresh and upgraded files
     * differ.
     */
    public static void create(SQLiteDatabase db) {
        createMeta(db);
        createArticles(db);
        createSuppressed(db);
        createPartners(db);
        createOperators(db);
        createOperatorRestrictions(db);
        createZReports(db);
        createOrders(db);
        createOrderItems(db);
        createOrderPayments(db);
        createOrderTax(db);
        createOrderSignatures(db);
        createOrderCopies(db);
        createPaymentMethods(db);
        createCategories(db);
        createPremiseRegistrations(db);
        createDocumentTexts(db);
        createPriceLists(db);
    }

    private static void createMeta(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT)");
    }

    private static void createArticles(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE articles(id INTEGER PRIMARY KEY AUTOINCREMENT,ord INTEGER NOT NULL,code TEXT NOT NULL,name TEXT,price TEXT,barcode TEXT,tax_rate TEXT,razvrstitev TEXT,unit TEXT,has_price INTEGER NOT NULL DEFAULT 0,origin TEXT NOT NULL DEFAULT 'valrinia' CHECK(origin IN ('valrinia','local')),overridden_fields TEXT NOT NULL DEFAULT '')");
        // code is indexed but not UNIQUE, so duplicate codes are not rejected by the database.
        db.execSQL("CREATE INDEX idx_articles_code ON articles(code)");
        // Product lookup by barcode when scanning. Not UNIQUE.
        db.execSQL("CREATE INDEX idx_articles_barcode ON articles(barcode)");
        db.execSQL("CREATE INDEX idx_articles_ord ON articles(ord)");
    }

    /**
     * With PRIMARY KEY(kind, code), suppressing the same code of the same kind a second time is
     * rejected as a conflict.
     */
    private static void createSuppressed(SQLiteDatabase db) {
        // Codes removed locally, per kind (article, partner, operator).
        db.execSQL("CREATE TABLE suppressed(kind TEXT NOT NULL CHECK(kind IN ('article','partner','operator')),code TEXT NOT NULL,suppressed_at TEXT NOT NULL,PRIMARY KEY(kind, code))");
    }

    private static void createPartners(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE partners(id INTEGER PRIMARY KEY AUTOINCREMENT,ord INTEGER NOT NULL,code TEXT NOT NULL,name TEXT,street TEXT,post_code TEXT,city TEXT,phone TEXT,fax TEXT,contact TEXT,email TEXT,vat_id TEXT,tax_number TEXT,vat_liable INTEGER NOT NULL DEFAULT 0,registration_number TEXT,eslog_exchange TEXT,eslog_barcodes TEXT,origin TEXT NOT NULL DEFAULT 'valrinia' CHECK(origin IN ('valrinia','local')),overridden_fields TEXT NOT NULL DEFAULT '',deactivated INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_partners_code ON partners(code)");
        db.execSQL("CREATE INDEX idx_partners_ord ON partners(ord)");
    }

    private static void createOperators(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE operators(id INTEGER PRIMARY KEY AUTOINCREMENT,ord INTEGER NOT NULL,username TEXT NOT NULL,name TEXT,deactivated INTEGER NOT NULL DEFAULT 0,password_hash TEXT,password_clear TEXT,tax_number TEXT,is_admin INTEGER NOT NULL DEFAULT 0,origin TEXT NOT NULL DEFAULT 'valrinia' CHECK(origin IN ('valrinia','local')))");
        db.execSQL("CREATE INDEX idx_operators_username ON operators(username)");
        db.execSQL("CREATE INDEX idx_operators_tax ON operators(tax_number)");
    }

    /**
     * ON DELETE CASCADE drops an operator's restrictions along with the operator. SQLite applies
     * cascades only on a connection that has foreign keys turned on.
     */
    private static void createOperatorRestrictions(SQLiteDatabase db) {
        // One row per restricted permission of an operator.
        db.execSQL("CREATE TABLE operator_restrictions(operator_id INTEGER NOT NULL REFERENCES operators(id) ON DELETE CASCADE,permission TEXT NOT NULL,PRIMARY KEY (operator_id, permission))");
    }

    private static void createZReports(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE z_reports(id INTEGER PRIMARY KEY AUTOINCREMENT,number INTEGER NOT NULL,issued_at TEXT NOT NULL,exported INTEGER NOT NULL DEFAULT 0,business_year INTEGER NOT NULL)");
        // Numbers are unique within a business year only, so each year starts its numbering over.
        // A repeated number within the same year is rejected.
        db.execSQL("CREATE UNIQUE INDEX idx_z_reports_number ON z_reports(business_year, number)");
        db.execSQL("CREATE INDEX idx_z_reports_issued ON z_reports(issued_at)");
    }

    private static void createOrders(SQLiteDatabase db) {
        // Amounts are whole cents. z_report_id stays NULL until a Z report claims the order, and
        // ZReportStoreSql selects unreported orders on exactly that.
        db.execSQL("CREATE TABLE orders(id INTEGER PRIMARY KEY AUTOINCREMENT,document_type TEXT NOT NULL CHECK(document_type IN ('racun','dobavnica')),number INTEGER NOT NULL,business_year INTEGER NOT NULL,issued_at TEXT NOT NULL,table_name TEXT,exported INTEGER NOT NULL DEFAULT 0,z_report_id INTEGER REFERENCES z_reports(id),copy_number INTEGER NOT NULL DEFAULT 0,comment TEXT,total_cents INTEGER NOT NULL,currency TEXT NOT NULL DEFAULT 'EUR',is_storno INTEGER NOT NULL DEFAULT 0,is_stornoed INTEGER NOT NULL DEFAULT 0,storno_of_number INTEGER,storno_of_order_id INTEGER REFERENCES orders(id),partner_id INTEGER REFERENCES partners(id),buyer_code TEXT,buyer_name TEXT,buyer_tax_number TEXT,operator_id INTEGER REFERENCES operators(id),issuer_username TEXT,issuer_tax_number TEXT,intro_text TEXT,intro_tax_number TEXT,is_si INTEGER NOT NULL DEFAULT 0,company_tax_number TEXT,business_premise_id TEXT,electronic_device_id TEXT,zoi TEXT,eor TEXT,message_id TEXT,numbering_structure TEXT,sent_at TEXT,fiscalized_at TEXT,fiscal_error TEXT,elly_slip TEXT NOT NULL DEFAULT '')");
        // The number is unique per type and year.
        db.execSQL("CREATE UNIQUE INDEX idx_orders_number ON orders(document_type, business_year, number)");
        db.execSQL("CREATE INDEX idx_orders_issued_at ON orders(issued_at)");
        db.execSQL("CREATE INDEX idx_orders_exported ON orders(exported)");
        db.execSQL("CREATE INDEX idx_orders_year ON orders(business_year)");
        db.execSQL("CREATE INDEX idx_orders_z_report ON orders(z_report_id)");
        // Lookups by ZOI and EOR, and of the original of a storno via storno_of_order_id.
        db.execSQL("CREATE INDEX idx_orders_zoi ON orders(zoi)");
        db.execSQL("CREATE INDEX idx_orders_eor ON orders(eor)");
        db.execSQL("CREATE INDEX idx_orders_storno_ref ON orders(storno_of_order_id)");
        // Orders by partner.
        db.execSQL("CREATE INDEX idx_orders_partner ON orders(partner_id)");
        // Orders by operator.
        db.execSQL("CREATE INDEX idx_orders_operator ON orders(operator_id)");
    }

    private static void createOrderItems(SQLiteDatabase db) {
        // kind: 'item' for an article line, 'separator' for a dividing line.
        db.execSQL("CREATE TABLE order_items(id INTEGER PRIMARY KEY AUTOINCREMENT,order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,sort_order INTEGER NOT NULL,kind TEXT NOT NULL DEFAULT 'item' CHECK(kind IN ('item','separator')),article_code TEXT,name TEXT,unit_price_cents INTEGER,barcode TEXT,tax_rate REAL,classification TEXT,unit TEXT,quantity REAL DEFAULT 1,comment TEXT,discount_pct REAL DEFAULT 0,line_total_cents INTEGER,catalogue_price_cents INTEGER,price_source TEXT CHECK(price_source IN ('catalogue','price_list','promotion','manual')),price_list_id TEXT,price_list_name TEXT)");
        db.execSQL("CREATE INDEX idx_order_items_order ON order_items(order_id)");
        db.execSQL("CREATE INDEX idx_order_items_barcode ON order_items(barcode)");
    }

    private static void createOrderPayments(SQLiteDatabase db) {
        // One row per payment of an order.
        db.execSQL("CREATE TABLE order_payments(id INTEGER PRIMARY KEY AUTOINCREMENT,order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,method TEXT NOT NULL,amount_cents INTEGER NOT NULL,paid_at TEXT,sort_order INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_order_payments_order ON order_payments(order_id)");
        db.execSQL("CREATE INDEX idx_order_payments_method ON order_payments(method)");
    }

    private static void createPaymentMethods(SQLiteDatabase db) {
        // Configured payment methods; name is UNIQUE, valrinia_code maps the method to Valrinia's code.
        db.execSQL("CREATE TABLE payment_methods(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL UNIQUE,valrinia_code TEXT NOT NULL,enabled INTEGER NOT NULL DEFAULT 1,sort_order INTEGER NOT NULL DEFAULT 0)");
    }

    private static void createCategories(SQLiteDatabase db) {
        // Sales-screen categories: a local id, with server_key linking it to the server's category.
        db.execSQL("CREATE TABLE categories(id TEXT PRIMARY KEY,server_key TEXT NOT NULL DEFAULT '',name TEXT NOT NULL DEFAULT '',color TEXT NOT NULL DEFAULT '',hidden INTEGER NOT NULL DEFAULT 0,n_col INTEGER NOT NULL DEFAULT 0,sort_order INTEGER NOT NULL)");
        // A category entry refers to an article by its CODE.
        db.execSQL("CREATE TABLE category_articles(category_id TEXT NOT NULL REFERENCES categories(id) ON DELETE CASCADE,sort_order INTEGER NOT NULL,article_code TEXT NOT NULL,label TEXT NOT NULL DEFAULT '',hidden INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(category_id, sort_order))");
        // Server keys of categories deleted locally.
        db.execSQL("CREATE TABLE deleted_categories(server_key TEXT PRIMARY KEY)");
        // This table has no foreign key to categories, so its rows outlive a deleted category and
        // are not cascaded away.
        db.execSQL("CREATE TABLE deleted_category_articles(category_id TEXT NOT NULL,article_code TEXT NOT NULL,PRIMARY KEY(category_id, article_code))");
        db.execSQL("CREATE TABLE category_known_articles(article_code TEXT PRIMARY KEY)");
    }

    private static void createPremiseRegistrations(SQLiteDatabase db) {
        // Business premise registrations (and closures); origin is 'device', 'restored' or 'migrated'.
        db.execSQL("CREATE TABLE premise_registrations(id INTEGER PRIMARY KEY AUTOINCREMENT,tax_number TEXT NOT NULL,business_premise_id TEXT NOT NULL,electronic_device_id TEXT NOT NULL,vat_liable INTEGER NOT NULL DEFAULT 0,premise_type TEXT NOT NULL DEFAULT '' CHECK(premise_type IN ('','A','B','C')),cadastral_number INTEGER NOT NULL DEFAULT 0,building_number INTEGER NOT NULL DEFAULT 0,building_section_number INTEGER NOT NULL DEFAULT 0,street TEXT NOT NULL DEFAULT '',house_number TEXT NOT NULL DEFAULT '',house_number_additional TEXT NOT NULL DEFAULT '',community TEXT NOT NULL DEFAULT '',city TEXT NOT NULL DEFAULT '',postal_code TEXT NOT NULL DEFAULT '',validity_from TEXT,sent_at TEXT,accepted_at TEXT,is_closure INTEGER NOT NULL DEFAULT 0,origin TEXT NOT NULL DEFAULT 'device' CHECK(origin IN ('device','restored','migrated')))");
    }

    private static void createDocumentTexts(SQLiteDatabase db) {
        // Header and footer texts of documents, one row per kind + field.
        db.execSQL("CREATE TABLE document_texts(kind TEXT NOT NULL CHECK(kind IN ('header','footer')),field TEXT NOT NULL,value TEXT NOT NULL DEFAULT '',sort_order INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(kind, field))");
    }

    /**
     * target is NOT NULL with default '', so UNIQUE(price_list_id, scope, target) also limits each
     * list to one 'all' rule. NULL targets would not collide under UNIQUE.
     */
    private static void createPriceLists(SQLiteDatabase db) {
        // Price lists with optional validity dates, time-of-day window and weekdays.
        db.execSQL("CREATE TABLE price_lists(id TEXT PRIMARY KEY,name TEXT NOT NULL,enabled INTEGER NOT NULL DEFAULT 1,all_buyers INTEGER NOT NULL DEFAULT 0,valid_from TEXT,valid_to TEXT,time_from TEXT,time_to TEXT,weekdays INTEGER NOT NULL DEFAULT 0,sort_order INTEGER NOT NULL DEFAULT 0)");
        // A rule covers the whole list (all), a category or an article, and has either a
        // discount percentage or a fixed price, never both.
        db.execSQL("CREATE TABLE price_list_items(id INTEGER PRIMARY KEY AUTOINCREMENT,price_list_id TEXT NOT NULL REFERENCES price_lists(id) ON DELETE CASCADE,scope TEXT NOT NULL CHECK(scope IN ('all','category','article')),target TEXT NOT NULL DEFAULT '',discount_pct INTEGER CHECK(discount_pct BETWEEN 0 AND 100),price_cents INTEGER CHECK(price_cents >= 0),CHECK((discount_pct IS NULL) <> (price_cents IS NULL)),UNIQUE(price_list_id, scope, target))");
        // Assigning a price list to a partner: one partner, one list.
        // A list can be assigned to several partners.
        db.execSQL("CREATE TABLE partner_price_lists(partner_code TEXT PRIMARY KEY,price_list_id TEXT NOT NULL REFERENCES price_lists(id) ON DELETE CASCADE)");
        // This also creates price_list_bundles. upgrade relies on that and calls
        // createPriceListBundles by itself only for files at 13 or later.
        createPriceListBundles(db);
    }

    /**
     * For example, pay_qty 2 with free_qty 1 gives three units for the price of two. Both values
     * must be at least 1, and a list holds one bundle per scope and target.
     */
    private static void createPriceListBundles(SQLiteDatabase db) {
        // Quantity bundles: pay for pay_qty, get free_qty free, within the scope
        // (all, a category or an article).
        db.execSQL("CREATE TABLE price_list_bundles(id INTEGER PRIMARY KEY AUTOINCREMENT,price_list_id TEXT NOT NULL REFERENCES price_lists(id) ON DELETE CASCADE,scope TEXT NOT NULL CHECK(scope IN ('all','category','article')),target TEXT NOT NULL DEFAULT '',pay_qty INTEGER NOT NULL CHECK(pay_qty >= 1),free_qty INTEGER NOT NULL CHECK(free_qty >= 1),UNIQUE(price_list_id, scope, target))");
    }

    private static void createOrderTax(SQLiteDatabase db) {
        // Tax lines of an order; kind carries the tax type (VAT/FlatRate/Other).
        db.execSQL("CREATE TABLE order_tax(id INTEGER PRIMARY KEY AUTOINCREMENT,order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,kind TEXT CHECK(kind IN ('VAT','FlatRate','Other')),tax_rate REAL,taxable_cents INTEGER,tax_cents INTEGER)");
        db.execSQL("CREATE INDEX idx_order_tax_order ON order_tax(order_id)");
    }

    /**
     * order_id is the primary key, so an order has at most one signature.
     */
    private static void createOrderSignatures(SQLiteDatabase db) {
        // Signature image of an order.
        db.execSQL("CREATE TABLE order_signatures(order_id INTEGER PRIMARY KEY REFERENCES orders(id) ON DELETE CASCADE,image BLOB NOT NULL)");
    }

    private static void createOrderCopies(SQLiteDatabase db) {
        // Printed copies of an order; copy_number counts per order, printed_at is the print time.
        db.execSQL("CREATE TABLE order_copies(id INTEGER PRIMARY KEY AUTOINCREMENT,order_id INTEGER NOT NULL REFERENCES orders(id) ON DELETE CASCADE,copy_number INTEGER NOT NULL,printed_at TEXT NOT NULL)");
        db.execSQL("CREATE INDEX idx_order_copies_order ON order_copies(order_id)");
    }
}
