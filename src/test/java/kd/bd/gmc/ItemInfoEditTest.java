/*
 * Tests the mdr_item_info edit form. It covers the defaults of a new item, loading a saved item,
 * the description HTML and the attribute entry together with the value entry built from it. It
 * also covers copying fields from a material, F7 lookup filters and the goods-class entry. The
 * setup saves channels as mdr_customer rows, goods-class standards, units, two materials with
 * inventory and multi-unit data, assist groups with values, a code rule, and a saved item itm that
 * has one value row av. The val helper reduces reference values to their primary keys. ref saves a
 * stockbill that points at itm, and the tests use it to make the item referenced.
 */
package kd.bd.gmc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class ItemInfoEditTest extends HostTest {
    private static final String F = "mdr_item_info";
    /**
     * materialCopied compares vals against this list by position, so the order here must match its
     * expected lists.
     */
    private static final String[] MAT = {"name", "number", "modelnum", "saleunit", "baseunit", "hasattr", "assistunit",
        "conversionfor", "enablelot", "enableserial", "serialunit", "onlyoutandinrequest", "orderunit", "retailunit",
        "stockunit"};
    private long s1, s2, cls, u1, u2, u3, u4, mat, mat2, color, size, empty, red, blue, sm, md, lg, chan, chan2, chanX,
        chan3, itm, av;

    @BeforeEach
    void data() {
        long org2 = save("bos_org", "number", "O2", "name", "Other", "enable", "1");
        // Only chan is an inner org, and chan3 has no user entry while the others do. chanX
        // belongs to org2. newItemDefaults picks chan, and the owner lookup in f7Filters offers
        // only chan and chan2.
        chan = save("mdr_customer", "isinnerorg", true, "userentry", Map.of("user", user));
        chan2 = save("mdr_customer", "number", "c2", "userentry", Map.of("user", user));
        chanX = save("mdr_customer", "createorg", org2, "userentry", Map.of("user", user));
        chan3 = save("mdr_customer", "number", "c3");
        // Only s1 and s2 get class rows: S3 is disabled and S4 belongs to org2.
        s1 = save("bd_goodsclassstandard", "number", "S1", "name", "S1", "enable", "1");
        s2 = save("bd_goodsclassstandard", "number", "S2", "name", "S2", "enable", "1");
        save("bd_goodsclassstandard", "number", "S3", "name", "S3", "enable", "0");
        save("bd_goodsclassstandard", "number", "S4", "name", "S4", "enable", "1", "createorg", org2);
        cls = save("mdr_item_class", "number", "01", "name", "Fruit", "standard", s1, "enable", "1");
        // The types are saved with fixed ids 1 and 2 so items can refer to them as itemtypeid 1L
        // or 2L.
        save("mdr_item_type", "id", 1L, "number", "1", "name", "Normal");
        save("mdr_item_type", "id", 2L, "number", "2", "name", "Weight");
        u1 = save("bd_measureunits", "number", "u1", "name", "u1");
        u2 = save("bd_measureunits", "number", "u2", "name", "u2");
        u3 = save("bd_measureunits", "number", "u3", "name", "u3");
        u4 = save("bd_measureunits", "number", "u4", "name", "u4");
        // In materialCopied this material gives hasattr true from isuseauxpty, assistunit u3 from
        // auxptyunit, serialunit u3, and conversionfor "B" from unitconvertdir "A".
        mat = save("bd_material", "number", "M1", "name", "Apple", "modelnum", "X1", "baseunit", u1, "serialmu", u3,
            "auxptyunit", u3, "isuseauxpty", true, "enablelot", true, "enableserial", true, "isoutputrequest", true,
            "unitconvertdir", "A");
        mat2 = save("bd_material", "number", "M2", "name", "Pear", "baseunit", u4, "unitconvertdir", "D");
        // The inventory unit u2 becomes the item's stock unit. The two multi-units shape the
        // assistunit lookup (u1, u3) and the stockunit lookup (u1, u4) in f7Filters.
        save("bd_materialinventoryinfo", "masterid", mat, "inventoryunit", u2);
        save("bd_multimeasureunit", "material", mat, "measureunitid", u3, "converttype", "2");
        save("bd_multimeasureunit", "material", mat, "measureunitid", u4, "converttype", "1");
        color = save("mdr_assist_group", "number", "C", "name", "Color");
        size = save("mdr_assist_group", "number", "S", "name", "Size");
        empty = save("mdr_assist_group", "number", "E", "name", "Empty");
        red = save("mdr_assist_value", "number", "r", "name", "Red", "group", color);
        blue = save("mdr_assist_value", "number", "b", "name", "Blue", "group", color);
        sm = save("mdr_assist_value", "number", "s", "name", "S", "group", size);
        md = save("mdr_assist_value", "number", "m", "name", "M", "group", size);
        lg = save("mdr_assist_value", "number", "l", "name", "L", "group", size);
        // valueRowNameAndNumber expects numbers for new value rows to be AV followed by
        // nextnumber.
        save("bos_coderule", "entity", "mdr_item_attrvalue", "prefix", "AV", "nextnumber", 1L);
        // itm has item type 2, serial enabled, the Color and Size attribute rows in that order,
        // and a class row for s1 with cls. openSavedItem expects saletype to be enabled and
        // required for it.
        itm = save(F, "number", "I1", "name", "Item", "material", mat, "baseunit", u1, "itemtypeid", 2L,
            "enableserial", "true", "hasattr", true, "description_tag", "<b>d</b>", "attrentry", Map.of("attr", color),
            "attrentry", Map.of("attr", size), "itemclassentity", Map.of("classstandardid", s1, "goodsclasssid", cls));
        // av is the saved combination Red with Size S, so itm starts with one value row.
        av = save("mdr_item_attrvalue", "number", "N1", "name", "Red+S", "item", itm, "attrseq", 1L,
            "attrentity", Map.of("attrvalue", red), "attrentity", Map.of("attrvalue", sm));
    }

    /**
     * Unlike edit from the base class, this opens the form with an explicit status, such as VIEW
     * or ADDNEW.
     */
    private static FormView open(Object pk, OperationStatus status) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(F);
        param.setStatus(status);
        param.setPkId(pk);
        return Host.open(param);
    }

    private static Object val(FormView v, String key, int row) {
        Object value = v.getModel().getValue(key, row);
        // Reference fields are compared by primary key, while plain values and null pass through
        // unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<Object> vals(FormView v, String... keys) {
        return Arrays.stream(keys).map(k -> val(v, k, 0)).toList();
    }

    /**
     * Each entry row becomes a comma-joined string of the requested fields, with null written as
     * "null", for example s1 + "," + cls.
     */
    private static List<String> rows(FormView v, String entry, String... keys) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < v.getModel().getEntryRowCount(entry); i++) {
            int row = i;
            rows.add(Arrays.stream(keys).map(k -> String.valueOf(val(v, k, row))).collect(Collectors.joining(",")));
        }
        return rows;
    }

    private static int count(FormView v, String entry) {
        return v.getModel().getEntryRowCount(entry);
    }

    private static Set<Long> ids(ListShowParameter p) {
        // Runs the lookup's own filters against the store, which gives the set of records the F7
        // would offer.
        return Store.find(p.getBillFormId(), p.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream()
            .map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    private static boolean tip(FormView v, Runnable action) {
        // Clearing first means only tips raised by the given action count.
        v.getTips().clear();
        action.run();
        return !v.getTips().isEmpty();
    }

    private static boolean must(FormView v, String key) {
        return v.<Control>getControl(key).isMustInput();
    }

    private void ref() {
        save("stockbill", "item", itm);
    }

    @Test
    void newItemDefaults() {
        // With current_itemclass set to cls, the owner is the inner-org channel chan and
        // goodsbelong is "0". There is one class row per enabled standard, and only s1's row is
        // prefilled with cls.
        FormView v = edit(F, null, "current_itemclass", cls);
        assertEquals(Arrays.asList(chan, "0"), vals(v, "owner", "goodsbelong"));
        assertEquals(Set.of(s1 + "," + cls, s2 + ",null"),
            Set.copyOf(rows(v, "itemclassentity", "classstandardid", "goodsclasssid")));
        // Once chan is gone, the owner falls back to chan2 and goodsbelong becomes "1".
        Store.delete("mdr_customer", chan);
        assertEquals(Arrays.asList(chan2, "1"), vals(edit(F, null), "owner", "goodsbelong"));
    }

    @Test
    void openSavedItem() {
        // For the saved serial item, baseunit is locked, and its value row shows av's name and
        // number with Red and S in the first two value columns. The plain item of type 1 without
        // serial gets the opposite enablement.
        FormView v = edit(F, itm);
        assertFalse(v.isEnabled("baseunit"));
        assertTrue(v.isEnabled("saletype") && must(v, "saletype") && must(v, "serialunit"));
        assertEquals(List.of(av + ",Red+S,N1," + red + "," + sm),
            rows(v, "attrvalueentry", "attrvalue", "attrname", "attrnumber", "attrvalue1", "attrvalue2"));
        assertEquals(Set.of(s1 + "," + cls, s2 + ",null"),
            Set.copyOf(rows(v, "itemclassentity", "classstandardid", "goodsclasssid")));
        v = edit(F, save(F, "number", "I2", "name", "Plain", "itemtypeid", 1L, "enableserial", "false"));
        assertTrue(v.isEnabled("baseunit"));
        assertFalse(v.isEnabled("saletype") || must(v, "saletype") || must(v, "serialunit"));
    }

    @Test
    void description() {
        // View status shows only the HTML control with the stored text. Edit status loads the same
        // text into the rich editor, and saving writes the new text back to description_tag.
        FormView v = open(itm, OperationStatus.VIEW);
        assertTrue(v.isVisible("htmlap") && !v.isVisible("richtexteditorap"));
        assertEquals("<b>d</b>", v.<Html>getControl("htmlap").getConent());
        v = edit(F, itm);
        RichTextEditor editor = v.getControl("richtexteditorap");
        assertEquals("<b>d</b>", editor.getText());
        editor.setText("new");
        v.invokeOperation("save");
        assertEquals("new", Store.get(F, itm).getString("description_tag"));
    }

    @Test
    void attrPanel() {
        // The panel follows hasattr. Clearing hasattr also empties both the attribute entry and
        // the value entry.
        assertFalse(edit(F, null).isVisible("attrpanelap1"));
        FormView v = edit(F, itm);
        assertTrue(v.isVisible("attrpanelap1"));
        v.setValue("hasattr", false);
        assertFalse(v.isVisible("attrpanelap1"));
        assertEquals(0, count(v, "attrentry") + count(v, "attrvalueentry"));
    }

    @Test
    void attrRowsRefused() {
        // Picking color again on row 1 is refused with a tip and leaves the row empty. Adding an
        // eleventh row is refused and the count stays at 10.
        FormView v = edit(F, null);
        v.clickItem("newattrentry");
        v.clickItem("newattrentry");
        v.setValue("attr", color, 0);
        assertTrue(tip(v, () -> v.setValue("attr", color, 1)));
        for (int i = 2; i < 10; i++) {
            v.clickItem("newattrentry");
        }
        assertTrue(tip(v, () -> v.clickItem("newattrentry")));
        assertEquals(10, count(v, "attrentry"));
        assertNull(val(v, "attr", 1));
        // After ref, adding, moving up and deleting on the saved item's attribute entry are each
        // refused with a tip, and both entries stay as saved.
        ref();
        FormView w = edit(F, itm);
        w.<EntryGrid>getControl("attrentry").selectRows(1);
        for (String op : List.of("newattrentry", "moveattrentryup", "deleteattrentry")) {
            assertTrue(tip(w, () -> w.clickItem(op)));
        }
        assertEquals(List.of(color + "", size + ""), rows(w, "attrentry", "attr"));
        assertEquals(1, count(w, "attrvalueentry"));
    }

    @Test
    void attrChangesRebuildValues() {
        // Moving Size up clears the value rows, and the column headers follow the new attribute
        // order. Setting row 1 to the Empty group renames column 2. Column 1's lookup offers only
        // Size values, and only two value columns stay visible.
        FormView v = edit(F, itm);
        EntryGrid values = v.getControl("attrvalueentry");
        v.<EntryGrid>getControl("attrentry").selectRows(1);
        v.clickItem("moveattrentryup");
        assertEquals(0, count(v, "attrvalueentry"));
        assertEquals("Size", values.getColumnProperty("attrvalue1", "header").toString());
        v.setValue("attr", empty, 1);
        assertEquals("Empty", values.getColumnProperty("attrvalue2", "header").toString());
        assertEquals(Set.of(sm, md, lg), ids(v.f7("attrvalue1")));
        assertTrue(v.isVisible("attrvalue2") && !v.isVisible("attrvalue3") && !v.isVisible("attrvalue10"));
    }

    @Test
    void attrInit() {
        // attrinit is refused with no rows and again with one empty row, and nothing is generated
        // either time. With Empty, Color and Size it builds 2 x 3 = 6 rows, with Color varying
        // slowest and column 1 null because the Empty group has no values.
        FormView v = edit(F, null);
        assertTrue(tip(v, () -> v.clickItem("attrinit")));
        v.clickItem("newattrentry");
        assertTrue(tip(v, () -> v.clickItem("attrinit")));
        assertEquals(0, count(v, "attrvalueentry"));
        v.clickItem("newattrentry");
        v.clickItem("newattrentry");
        v.setValue("attr", empty, 0);
        v.setValue("attr", color, 1);
        v.setValue("attr", size, 2);
        v.clickItem("attrinit");
        List<String> expected = new ArrayList<>();
        for (long c : new long[] {red, blue}) {
            for (long s : new long[] {sm, md, lg}) {
                expected.add("null," + c + "," + s);
            }
        }
        assertEquals(expected, rows(v, "attrvalueentry", "attrvalue1", "attrvalue2", "attrvalue3"));
    }

    @Test
    void valueRowNameAndNumber() {
        // The new row 1 gets the name "Blue+M", in attribute order even though M was set first,
        // and the number AV + nextnumber. Row 0 keeps N1.
        FormView v = edit(F, itm);
        v.clickItem("newattrvalueentry");
        DynamicObject rule = Store.find("bos_coderule").get(0);
        v.setValue("attrvalue2", md, 1);
        v.setValue("attrvalue1", blue, 1);
        assertEquals(List.of("N1", "Blue+M,AV" + rule.getLong("nextnumber")), List.of(val(v, "attrnumber", 0),
            rows(v, "attrvalueentry", "attrname", "attrnumber").get(1)));
        // Without a code rule, filling a value on the new row 2 gives a tip and leaves its number
        // null.
        Store.delete("bos_coderule", rule.getPkValue());
        v.clickItem("newattrvalueentry");
        assertTrue(tip(v, () -> v.setValue("attrvalue1", red, 2)));
        assertNull(val(v, "attrnumber", 2));
    }

    @Test
    void materialCopied() {
        FormView v = edit(F, null);
        // Choosing mat2 gives conversionfor "D" and stock unit u4 because mat2 has no inventory
        // info. Clearing the material resets the booleans to false, conversionfor to "A" and the
        // rest to null.
        v.setValue("material", mat);
        assertEquals(Arrays.asList("Apple", "M1", "X1", u1, u1, true, u3, "B", true, "true", u3, true, u1, u1, u2),
            vals(v, MAT));
        v.setValue("material", mat2);
        assertEquals(Arrays.asList("D", u4), vals(v, "conversionfor", "stockunit"));
        v.setValue("material", null);
        assertEquals(Arrays.asList(null, null, null, null, null, false, null, "A", false, null, null, false, null,
            null, null), vals(v, MAT));
    }

    @Test
    void saleUnitSetsOrderAndRetail() {
        FormView v = edit(F, null);
        // The sale unit is copied into both the order unit and the retail unit.
        v.setValue("saleunit", u4);
        assertEquals(Arrays.asList(u4, u4), vals(v, "orderunit", "retailunit"));
    }

    @Test
    void itemModelName() {
        FormView v = edit(F, null);
        // Only row 1 gets a model, so only its modelkey is filled, and it holds the model's name.
        v.getModel().batchCreateNewEntryRow("modelentry", 2);
        v.setValue("itemmodel", save("mdr_item_model", "number", "X", "name", "Model X"), 1);
        assertEquals(List.of("null", "Model X"), rows(v, "modelentry", "modelkey"));
    }

    @Test
    void f7Filters() {
        FormView v = edit(F, null);
        // Owner offers chan and chan2 only. Without a base unit, the assistunit and saleunit
        // lookups are refused with a tip and return null.
        assertEquals(Set.of(chan, chan2), ids(v.f7("owner")));
        assertEquals(Set.of(u1, u2, u3, u4), ids(v.f7("saleunit")));
        v.setValue("material", mat);
        assertEquals(Set.of(u1, u3), ids(v.f7("assistunit")));
        assertEquals(Set.of(u1, u4), ids(v.f7("stockunit")));
        v.setValue("baseunit", null);
        assertTrue(tip(v, () -> assertNull(v.f7("assistunit"))));
        assertTrue(tip(v, () -> assertNull(v.f7("saleunit"))));
        // A class row without a standard refuses its goodsclasssid lookup. With s1 the lookup
        // offers only cls and not Tea, which belongs to s2.
        save("mdr_item_class", "number", "02", "name", "Tea", "standard", s2);
        v.setValue("classstandardid", null, 0);
        assertTrue(tip(v, () -> assertNull(v.f7("goodsclasssid", 0))));
        v.setValue("classstandardid", s1, 0);
        assertEquals(Set.of(cls), ids(v.f7("goodsclasssid", 0)));
        assertEquals("bos_listf7", v.f7("attrvalue1").getFormId());
    }

    @Test
    void ownerSetDirectly() {
        // chanX and chan3 are rejected and the owner stays chan, while chan2 is accepted.
        FormView v = edit(F, null);
        v.setValue("owner", chanX);
        v.setValue("owner", chan3);
        assertEquals(chan, val(v, "owner", 0));
        v.setValue("owner", chan2);
        assertEquals(chan2, val(v, "owner", 0));
    }

    @Test
    void classRowsRebuilt() {
        // Even in ADDNEW status for itm, the rows for s1 and s2 are present.
        assertEquals(Set.of(s1 + "," + cls, s2 + ",null"),
            Set.copyOf(rows(open(itm, OperationStatus.ADDNEW), "itemclassentity", "classstandardid", "goodsclasssid")));
        FormView v = edit(F, itm);
        // After clearing row 0's standard and saving, the emptied row stays and rows for s1 and s2
        // are rebuilt, with the model no longer dirty. A failed save on a duplicate number leaves
        // the model dirty.
        v.setValue("classstandardid", null, 0);
        v.invokeOperation("save");
        assertEquals(Set.of("null", s1 + "", s2 + ""), Set.copyOf(rows(v, "itemclassentity", "classstandardid")));
        assertFalse(v.getModel().isDataChanged());
        save(F, "number", "I2");
        v.setValue("number", "I2");
        v.invokeOperation("save");
        assertEquals("number I2 exists", v.getOperationResults().get(0).getMessage());
        assertTrue(v.getModel().isDataChanged());
    }

    @Test
    void savedValueRowsKeptOnReferencedItem() {
        // On a referenced item the saved value row 0 cannot be deleted, while the new row 1 can.
        ref();
        FormView v = edit(F, itm);
        v.clickItem("newattrvalueentry");
        EntryGrid grid = v.getControl("attrvalueentry");
        grid.selectRows(0);
        assertTrue(tip(v, () -> v.clickItem("deleteattrvalueentry")));
        grid.selectRows(1);
        v.clickItem("deleteattrvalueentry");
        assertEquals(List.of(av + ""), rows(v, "attrvalueentry", "attrvalue"));
    }

    @Test
    void referencedItemLocksAttrs() {
        // Before ref the attribute controls are shown and enabled. After ref the toolbar items are
        // hidden and hasattr, the entry and the toolbar are disabled.
        FormView v = edit(F, itm);
        assertTrue(v.isVisible("newattrentry") && v.isEnabled("hasattr") && v.isEnabled("attrentry"));
        ref();
        v = edit(F, itm);
        for (String key : List.of("attrentryop", "newattrentry", "moveattrentryup", "moveattrentrydown",
            "deleteattrentry", "attrinit")) {
            assertFalse(v.isVisible(key), key);
        }
        assertFalse(v.isEnabled("hasattr") || v.isEnabled("attrentry") || v.isEnabled("attrentryop"));
    }
}
