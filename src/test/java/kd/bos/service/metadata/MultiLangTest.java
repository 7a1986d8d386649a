/*
 * Exercises the multilingual services against a live metadata store. MultiLangMetadataUpdate
 * writes per-language texts, MultiLangAnalysis lists translatable entries, and MultiLangUpdateTerm
 * writes locale rows. setUp redeploys one form, MLT1, with an embedded entity, and one print
 * template, MLTP. Both sit under an app whose number mlt becomes the key prefix, and the current
 * context is set to admin user 8801. Each test then reads results back through MetadataDao or
 * straight from the _l locale tables.
 */
package kd.bos.service.metadata;

import static kd.bos.service.upgrade.TestSupport.context;
import static kd.bos.service.upgrade.TestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.multilang.LocalDetailItem;
import kd.bos.metadata.dao.multilang.MultiLangInfo;
import kd.bos.service.metadata.multilangapi.model.UpdateTermInfo;
import kd.bos.service.metadata.multilangapi.service.MultiLangAnalysis;
import kd.bos.service.metadata.multilangapi.service.MultiLangUpdateTerm;

/** /multilang/update, /analysis and /term as the host runs them. */
class MultiLangTest {

    /**
     * These are the locale tables of form and entity design; their rows are keyed by fid and
     * flocaleid.
     */
    private static final String FL = "t_meta_formdesign_l", EL = "t_meta_entitydesign_l";
    private static final MetaCategory F = MetaCategory.Form, E = MetaCategory.Entity;

    @BeforeEach
    void setUp() {
        for (String t : new String[]{"t_meta_formdesign", FL, "t_meta_entitydesign", EL}) {
            // Removes leftovers of earlier runs for both test ids from the base and locale tables,
            // so no test depends on run order.
            DB.execute(DBRoute.meta, "delete from " + t + " where fid in (?,?)", new Object[]{"MLT1", "MLTP"});
        }
        // app id "mltapp", number "mlt" (the bundle prefix)
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = ?", new Object[]{"mltapp"});
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp(fid,fnumber) values(?,?)", new Object[]{"mltapp", "mlt"});
        MetadataDao.deployMetadata("<FormMetadata Id=\"MLT1\" Number=\"mlt_form\" BizappId=\"mltapp\" EntityId=\"MLT1\"><Name><zh_CN>单</zh_CN></Name>"
                + "<Field Id=\"f1\"><Name><zh_CN>单号</zh_CN><en_US>No</en_US></Name></Field><Field Id=\"f2\"><Name><zh_CN>金额</zh_CN></Name></Field>"
                + "<EntityMetadata><Name><zh_CN>实体</zh_CN></Name><Field Id=\"e1\"><Name><zh_CN>编号</zh_CN></Name></Field></EntityMetadata></FormMetadata>");
        MetadataDao.deployMetadata("<PrintMetadata Id=\"MLTP\" Number=\"mlt_print\"><Text Id=\"t1\"><Name><zh_CN>标题</zh_CN></Name></Text></PrintMetadata>");
        // 8801 is inserted as an admin (FADMIN "1"); 8802 is only deleted, so the non-admin test
        // runs as a user with no row at all.
        DB.execute(DBRoute.basedata, "delete from T_SEC_USER where FID in (?,?)", new Object[]{8801L, 8802L});
        DB.execute(DBRoute.basedata, "insert into T_SEC_USER(FID,FSUPER,FADMIN) values(?,?,?)", new Object[]{8801L, "0", "1"});
        context("demo", 8801L);
    }

    private static String value(String id, MetaCategory c, String lang, String resId) {
        // Reads the deployed metadata and returns one language's text for a resource id such as
        // f1.Name; the result is null when that map has no entry for it.
        return MetadataDao.readMeta(id, c, true).getLocaleValues(lang).get(resId);
    }

    private static ApiResult update(Object... kv) {
        return new MultiLangMetadataUpdate().doCustomService(map(kv));
    }

    /**
     * This is the payload in the shape the update service takes: per type, a map from resource id
     * to language-to-text; f2 carries only ja_JP, and e1 belongs to the entity part.
     */
    private static List<Object> data() {
        return List.of(map("type", "form", "data", map("f1.Name", map("en_US", "BillNo", "ja_JP", "番号"), "f2.Name", map("ja_JP", "金額"))),
                map("type", "entity", "data", map("e1.Name", map("en_US", "Number", "ja_JP", "番号E"))));
    }

    @Test
    void updateWritesFormAndEntityTextsPerLanguage() {
        // Three checks follow, one for each of form en_US, form ja_JP and entity ja_JP.
        assertTrue(update("id", "mlt_form", "tlangs", List.of("en_US", "ja_JP"), "localeList", data()).isSuccess());
        assertEquals("BillNo", value("MLT1", F, "en_US", "f1.Name"));
        assertEquals("金額", value("MLT1", F, "ja_JP", "f2.Name"));
        assertEquals("番号E", value("MLT1", E, "ja_JP", "e1.Name"));
    }

    @Test
    void gzippedLocaleListIsInflated() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            // The service also accepts localeList as Base64 of gzipped UTF-8 JSON when isEncrypt
            // is true; this builds that from the same payload.
            gz.write(SerializationUtils.toJsonString(data()).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(update("id", "mlt_form", "isEncrypt", true, "localeList", Base64.getEncoder().encodeToString(bytes.toByteArray())).isSuccess());
        assertEquals("Number", value("MLT1", E, "en_US", "e1.Name"));
    }

    @Test
    void cancelRebuildSavesOnlyTheTargetLanguageRows() {
        // Replaces the stored form body with a smaller one, so the test can prove that
        // cancelRebuild leaves fdata untouched.
        String main = "<FormMetadata Id=\"MLT1\"><Field Id=\"f1\"><Name><zh_CN>单号</zh_CN></Name></Field></FormMetadata>";
        DB.execute(DBRoute.meta, "update t_meta_formdesign set fdata = ? where fid = ?", new Object[]{main, "MLT1"});
        assertTrue(update("id", "mlt_form", "tlangs", List.of("ja_JP"), "cancelRebuild", "true", "localeList", data()).isSuccess());
        assertEquals("番号E", value("MLT1", E, "ja_JP", "e1.Name"));
        // en_US was not in tlangs, so the deployed text No stays even though the payload carries
        // BillNo.
        assertEquals("No", value("MLT1", F, "en_US", "f1.Name"));
        // The main row still holds exactly the body set above, so the service did not rebuild it.
        assertEquals(main, DB.query(DBRoute.meta, "select fdata from t_meta_formdesign where fid = ?", new Object[]{"MLT1"},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void printTemplateIsUpdatedThroughItsBranch() {
        // mlt_print resolves to the print template; its texts are sent under type form and read
        // back with the Form category.
        assertTrue(update("id", "mlt_print", "localeList", List.of(map("type", "form", "data", map("t1.Name", map("en_US", "Title"))))).isSuccess());
        assertEquals("Title", value("MLTP", F, "en_US", "t1.Name"));
    }

    @Test
    void nonAdminIsRefusedAndNothingChanges() {
        context("demo", 8802L);
        // Runs as 8802, which has no admin row, and expects the service's permission error
        // message.
        assertEquals("permission error", update("id", "mlt_form", "tlangs", List.of("ja_JP"), "localeList", data()).getMessage());
        // The refused call wrote no ja_JP text.
        assertNull(value("MLT1", F, "ja_JP", "f1.Name"));
    }

    private static MultiLangAnalysis analyse(String lang, String filterLang, String... numbers) {
        // Builds and runs one analysis; the tests read the results from the returned object
        // through its getters.
        MultiLangAnalysis a = new MultiLangAnalysis(List.of(numbers), lang, filterLang);
        a.analysisMultiLang();
        return a;
    }

    private static List<String> ids(List<LocalDetailItem> items) {
        // Renders each item as id/resid, e.g. Field.Name/f1.Name, so order and content compare in
        // one list.
        return items.stream().map(i -> i.getId() + "/" + i.getResid()).collect(Collectors.toList());
    }

    @Test
    void analysisListsEntriesAndReportsUnknownNumbers() {
        MultiLangAnalysis a = analyse("en_US", "zh_CN", "mlt_form", "mlt_print", "mlt_nosuch");
        // An unknown number goes into the error list instead of failing the whole call.
        assertEquals("mlt_nosuch", a.getError().get(0).getNumber());
        Map<String, MultiLangInfo> info = a.getMetaMultiLangInfo().stream().collect(Collectors.toMap(MultiLangInfo::getNumber, i -> i));
        MultiLangInfo form = info.get("mlt_form");
        // The element's own name entry comes first, then its fields in document order.
        assertEquals(List.of("FormMetadata.Name/MLT1.Name", "Field.Name/f1.Name", "Field.Name/f2.Name"), ids(form.getForm()));
        assertEquals(List.of("EntityMetadata.Name/MLT1.Name", "Field.Name/e1.Name"), ids(form.getEntity()));
        // The insert params carry an fdata that ends in an empty root element: <EntityMetadata/>
        // here and <PrintMetadata/> for the print template.
        assertTrue(form.getSqlParam().get("entity").getInsParams().get("fdata").toString().endsWith("<EntityMetadata/>"));
        assertTrue(info.get("mlt_print").getSqlParam().get("form").getInsParams().get("fdata").toString().endsWith("<PrintMetadata/>"));
    }

    @Test
    void nameEntryIsPutFirstWhenTheFilterDroppedIt() {
        // only f1 has an en_US text: the extraction drops the names
        MultiLangInfo form = analyse("zh_CN", "en_US", "mlt_form").getMetaMultiLangInfo().get(0);
        // MLT1.Name is still listed first although it has no en_US text, while f2 drops out; the
        // entity likewise keeps only its name entry because e1 has only zh_CN.
        assertEquals(List.of("FormMetadata.Name/MLT1.Name", "Field.Name/f1.Name"), ids(form.getForm()));
        assertEquals(List.of("EntityMetadata.Name/MLT1.Name"), ids(form.getEntity()));
    }

    private static List<String> term(List<String> langs, String number, Map<String, Map<String, String>> form, Map<String, Map<String, String>> entity) {
        // Wraps one number's form and entity terms with version "3" and returns the numbers the
        // service reports as successful.
        UpdateTermInfo info = new UpdateTermInfo();
        info.setNumber(number);
        info.setVer("3");
        info.setForm(form);
        info.setEntity(entity);
        MultiLangUpdateTerm term = new MultiLangUpdateTerm(langs, List.of(info));
        term.updateMultiLangTerm();
        return term.getSuccess();
    }

    private static String row(String table, String column, String locale) {
        // Reads one column of MLT1's row in a locale table for a locale id such as en_US or
        // en_US_J.
        return DB.query(DBRoute.meta, "select " + column + " from " + table + " where fid = ? and flocaleid = ?", new Object[]{"MLT1", locale},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static Map<String, Object> json(String table, String locale) {
        // A _J row holds a JSON object keyed by the bundle prefix plus the resource id, e.g.
        // mlt.f1.Name.
        return SerializationUtils.fromJsonString(row(table, "fdata", locale), Map.class);
    }

    @Test
    void termWritesPlainAndJsonRowsAndPrintTemplates() {
        // Each language gets a plain locale row with fdata and fname, plus a row suffixed _J
        // holding JSON texts for both the form and the entity table.
        assertEquals(List.of("mlt_form"), term(List.of("en_US", "ja_JP"), "mlt_form",
                Map.of("f1.Name", Map.of("en_US", "BillNo", "ja_JP", "番号"), "MLT1.Name", Map.of("en_US", "Bill", "ja_JP", "伝票")),
                Map.of("e1.Name", Map.of("en_US", "Number", "ja_JP", "番号E"))));
        for (String lang : new String[]{"en_US", "ja_JP"}) {
            boolean en = lang.equals("en_US");
            assertTrue(row(FL, "fdata", lang).endsWith("<FormMetadata/>"));
            // fname takes the MLT1.Name text.
            assertEquals(en ? "Bill" : "伝票", row(FL, "fname", lang));
            assertEquals(en ? "BillNo" : "番号", json(FL, lang + "_J").get("mlt.f1.Name"));
            assertEquals(en ? "Number" : "番号E", json(EL, lang + "_J").get("mlt.e1.Name"));
        }
        // A print template also succeeds with null entity terms, and its text is read back through
        // MetadataDao.
        assertEquals(List.of("mlt_print"), term(List.of("en_US"), "mlt_print", Map.of("t1.Name", Map.of("en_US", "Title")), null));
        assertEquals("Title", value("MLTP", F, "en_US", "t1.Name"));
    }

    @Test
    void jsonRowMergeKeepsEarlierKeys() {
        // Two writes go to the same _J row; the second carries only f1, yet f2 from the first
        // stays and f1 is replaced.
        term(List.of("en_US"), "mlt_form", Map.of("f1.Name", Map.of("en_US", "Old"), "f2.Name", Map.of("en_US", "Amount")), null);
        term(List.of("en_US"), "mlt_form", Map.of("f1.Name", Map.of("en_US", "New")), null);
        assertEquals(Map.of("mlt.f1.Name", "New", "mlt.f2.Name", "Amount"), json(FL, "en_US_J"));
    }

    @Test
    void numberWithoutTermsIsWrittenNowhere() {
        // Captures the form's en_US row key, so the test can show that empty terms leave the row
        // as it was.
        String before = row(FL, "fpkid", "en_US");
        // Empty form and entity maps give no success entry, and below, no entity row is created.
        assertTrue(term(List.of("en_US"), "mlt_form", Map.of(), Map.of()).isEmpty());
        assertEquals(before, row(FL, "fpkid", "en_US"));
        assertNull(row(EL, "fpkid", "en_US"));
    }

    @Test
    void failingNumberIsReportedAndFormOfNoAppGetsTheBosPrefix() {
        UpdateTermInfo info = new UpdateTermInfo();
        info.setNumber("mlt_form");
        // Version v3 is the only difference from the term helper's "3", and it makes this call
        // fail with the number in the error list.
        info.setVer("v3");
        info.setForm(Map.of("f1.Name", Map.of("en_US", "BillNo")));
        MultiLangUpdateTerm term = new MultiLangUpdateTerm(List.of("en_US"), List.of(info));
        term.updateMultiLangTerm();
        assertEquals(List.of("mlt_form"), term.getError().stream().map(e -> e.getNumber()).collect(Collectors.toList()));
        assertTrue(term.getSuccess().isEmpty());

        // Without the app row there is no mlt prefix, so the JSON key falls back to bos.
        DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = ?", new Object[]{"mltapp"});
        assertEquals(List.of("mlt_form"), term(List.of("en_US"), "mlt_form", Map.of("f1.Name", Map.of("en_US", "BillNo")), null));
        assertEquals("BillNo", json(FL, "en_US_J").get("bos.f1.Name"));
        assertEquals("BillNo", value("MLT1", F, "en_US", "f1.Name"));
    }
}
