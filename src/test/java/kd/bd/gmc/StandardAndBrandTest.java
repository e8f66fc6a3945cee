/*
 * Checks how class standard (CS) and brand (BR) records behave once saved, opened in forms and
 * listed. Each test saves rows with the inherited save helper and opens them through edit, list or
 * Host.open. It then asserts on control enablement, show parameters, model values, returned row
 * ids and the results of ItemClassStandardUtils. Class standard tests cover locking, the scope and
 * sale flag passed from a list, lookups and group standards. Brand tests cover scope kept as a
 * comma-wrapped list.
 */
package kd.bd.gmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.gmc.util.ItemClassStandardUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;

class StandardAndBrandTest extends HostTest {
    private static final String CS = "bd_goodsclassstandard";
    private static final String BR = "mdr_item_brand";
    private static final String SALE = "isfrom_sale_itemclass";

    /**
     * Collects row ids into a set, so assertions ignore row order.
     */
    private static Set<Long> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * The last shown form is the one opened by the latest openRow or new; with none shown, get(-1)
     * throws IndexOutOfBoundsException.
     */
    private static FormView shown(ListView list) {
        List<FormView> forms = list.getShownForms();
        return forms.get(forms.size() - 1);
    }

    @Test
    void lockedWhenAssigned() {
        long a = save(CS, "number", "A", "name", "A");
        long b = save(CS, "number", "B", "name", "B");
        // An assignment row for A in the test org is the only difference between A and B, so it
        // alone must lock A's form.
        save("bos_assigndata", "entity", CS, "dataid", a, "org", org);
        FormView locked = edit(CS, a);
        FormView free = edit(CS, b);
        // The key is passed as the assertion message, so a failure names the control that broke.
        for (String key : List.of("number", "name", "description", "save", "saveandnew")) {
            assertFalse(locked.isEnabled(key), key);
            assertTrue(free.isEnabled(key), key);
        }
    }

    @Test
    void scopeAndSaleFlagHandedOn() {
        long a = save(CS, "number", "A", "name", "A", "scope", "1");
        ListView sale = list(CS, SALE, "1");
        sale.invokeOperation("new");
        // A new record from the sale-flagged list starts with scope 0, while the plain list below
        // starts it with 1.
        assertEquals("0", shown(sale).getModel().getValue("scope"));
        sale.openRow(a);
        // Opening an existing row hands on the sale flag but keeps the row's own saved scope of 1.
        assertEquals("1", shown(sale).getFormShowParameter().getCustomParam(SALE));
        assertEquals("1", shown(sale).getModel().getValue("scope"));
        ListView plain = list(CS);
        plain.invokeOperation("new");
        assertEquals("1", shown(plain).getModel().getValue("scope"));
    }

    @Test
    void lookupShowsSaleScopeOnly() {
        long s = save(CS, "number", "A", "name", "A", "scope", "0");
        long p = save(CS, "number", "B", "name", "B", "scope", "1");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(CS);
        param.setLookUp(true);
        // A lookup list shows only the scope 0 record, while an ordinary list shows both.
        assertEquals(Set.of(s), ids(Host.open(param)));
        assertEquals(Set.of(s, p), ids(list(CS)));
    }

    @Test
    void groupStandards() {
        long view = save("bos_org_viewschema", "number", "V", "name", "V");
        long off = save("bos_org", "number", "D", "name", "D", "enable", "0");
        long c = save("bos_org", "number", "C", "name", "C", "enable", "1");
        long x = save("bos_org", "number", "X", "name", "X", "enable", "1");
        save("bos_basedatactrl", "entity", CS, "ctrlview", view);
        // Only C is placed in the control view's structure; D, which is disabled, sits above it in
        // the long number, and X is outside it.
        save("bos_org_structure", "view", view, "org", c, "longnumber", "G!D!C");
        long top = save(CS, "number", "1", "createorg", org, "enable", "1");
        long own = save(CS, "number", "2", "createorg", c, "enable", "0");
        save(CS, "number", "3", "createorg", off, "enable", "1");
        save(CS, "number", "4", "createorg", x, "enable", "1");
        // Standard 2 counts although it is disabled, while 3 (created by the disabled org D) and 4
        // (created by X) do not.
        assertEquals(Set.of(top, own), ItemClassStandardUtils.getGroupStandard(CS, c, false));
        // With the flag true, the filter keeps only 1 and drops C's own standard.
        assertEquals(Set.of(top), ItemClassStandardUtils.getGroupStandardFilter(CS, c, true).getValue());
        // BR has no bos_basedatactrl row here and gives an empty set.
        assertTrue(ItemClassStandardUtils.getGroupStandard(BR, c, false).isEmpty());
    }

    @Test
    void superiorLongnumbers() {
        // Superiors come nearest first; an empty or single-segment number has none.
        assertEquals(List.of("a.b", "a"), ItemClassStandardUtils.getAllSuperiorLongnumber("a.b.c"));
        assertTrue(ItemClassStandardUtils.getAllSuperiorLongnumber("").isEmpty());
        assertTrue(ItemClassStandardUtils.getAllSuperiorLongnumber("a").isEmpty());
    }

    @Test
    void listFiltersByScope() {
        long sale = save(BR, "number", "A", "scope", ",0,");
        long both = save(BR, "number", "B", "scope", ",0,1,");
        long other = save(BR, "number", "C", "scope", ",1,");
        // A filter on 1 matches ",0,1," and ",1," but not ",0,"; the unfiltered list shows all
        // three.
        assertEquals(Set.of(both, other), ids(list(BR, "scope", "1")));
        assertEquals(Set.of(sale, both, other), ids(list(BR)));
    }

    @Test
    void brandGetsListScope() {
        long a = save(BR, "number", "A", "scope", ",1,");
        ListView scoped = list(BR, "scope", "1");
        scoped.openRow(a);
        // The list's scope parameter is passed on to the form it opens.
        assertEquals("1", shown(scoped).getFormShowParameter().getCustomParam("scope"));
        ListView plain = list(BR);
        plain.invokeOperation("new");
        // A new brand from an unscoped list defaults to ",0,".
        assertEquals(",0,", shown(plain).getModel().getValue("scope"));
    }

    @Test
    void newBrandScopeUnchanged() {
        // A null id opens a new brand; the passed scope 2 is wrapped as ",2," without marking the
        // model as changed.
        FormView brand = edit(BR, null, "scope", "2");
        assertEquals(",2,", brand.getModel().getValue("scope"));
        assertFalse(brand.getModel().isDataChanged());
        Object blank = edit(BR, null, "scope", " ").getModel().getValue("scope");
        // A blank scope may come back as either null or empty, so both are accepted.
        assertTrue(blank == null || "".equals(blank));
    }
}
