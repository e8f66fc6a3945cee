/*
 * Tests the item class list and edit form: which classes each list entry shows, the modal edit and
 * quick-new forms, refresh, enabling a class with its descendants, the standard list button,
 * refusing a new class under a disabled standard, passing the list's standard to new forms, the
 * locked number and the parent F7. Every class is saved disabled, so each enable is visible.
 */
package kd.bd.gmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class ItemClassTest extends HostTest {
    /**
     * Message expected whenever a new class is asked for under a disabled standard.
     */
    private static final String OFF = "商品分类标准使用状态为禁用，不允许新增商品分类。";
    private long std;
    private long off;
    private long fruit;
    private long apple;
    private long tea;
    private long own;

    @BeforeEach
    void data() {
        std = save("bd_goodsclassstandard", "number", "S1", "name", "Std", "enable", "1");
        off = save("bd_goodsclassstandard", "number", "S2", "name", "Off", "enable", "0");
        fruit = cls("01", std, 0L, "0");
        apple = cls("0101", std, fruit, "0");
        tea = cls("02", off, 0L, "0");
        // own has class type 1 and the others type 0; Tea sits in the disabled standard.
        own = cls("03", std, 0L, "1");
    }

    private static long cls(String number, long standard, long parent, String type) {
        return save("mdr_item_class", "number", number, "name", number, "standard", standard, "parent", parent,
            "classtype", type, "enable", "0");
    }

    /**
     * Row ids in list order, so the assertions also check the order.
     */
    private static List<Long> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).toList();
    }

    private static String enabled(long id) {
        return Store.get("mdr_item_class", id).getString("enable");
    }

    /** Opens a new class from the list with that standard chosen in its combo. */
    private static FormView newFromList(ListView list, long standard) {
        list.setValue("cmbstandardlst", standard);
        list.invokeOperation("new");
        // The form just shown is the last one the list recorded.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void listFilters() {
        long other = cls("04", std, 0L, "2");
        long chan = save("mdr_item_class", "number", "05", "name", "C", "createchannelid", 9L);
        // The plain list hides classes of type 1 and 2 but shows the channel class with no type
        // set.
        assertEquals(List.of(fruit, apple, tea, chan), ids(list("mdr_item_class")));
        // A groupStandard param limits rows to that standard, even a disabled one.
        assertEquals(List.of(tea), ids(list("mdr_item_class", "groupStandard", off)));
        assertEquals(List.of(own), ids(list("mdr_item_class", "classtype", "1")));
        assertEquals(List.of(own), ids(list("ocdbd_selfrunitemclass")));
        assertEquals(List.of(chan), ids(list("mdr_item_class", "createchannelid", 9L)));
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setBillFormId("mdr_item_class");
        lookUp.setLookUp(true);
        // A lookup list drops the type filter and shows all six classes.
        assertEquals(List.of(fruit, apple, tea, own, other, chan), ids(Host.open(lookUp)));
    }

    @Test
    void editOpensModal() {
        FormView edit = newFromList(list("mdr_item_class"), std);
        assertEquals("mdr_item_class", edit.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, edit.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void refreshAndQuickNew() {
        ListView list = list("mdr_item_class");
        list.getTreeView().treeNodeClick("", String.valueOf(fruit));
        long top = cls("06", std, 0L, "0");
        // A class saved after the list opened appears in both tree and rows only after refresh.
        list.invokeOperation("refresh");
        assertNotNull(list.getTreeView().getNode(String.valueOf(top)));
        assertTrue(ids(list).contains(top));
        list.invokeOperation("quicklynew");
        FormView quick = list.getShownForms().get(0);
        assertEquals("bd_itemclass_view", quick.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, quick.getFormShowParameter().getOpenStyle().getShowType());
        long added = cls("07", std, 0L, "0");
        // Closing the quick-new form reloads the list and tree, so the class saved in the meantime
        // shows up.
        quick.close();
        assertTrue(ids(list).contains(added));
        assertNotNull(list.getTreeView().getNode(String.valueOf(added)));
    }

    @Test
    void enableWithDescendants() {
        long red = cls("010101", std, apple, "0");
        ListView list = list("mdr_item_class");
        list.select(fruit);
        list.clickItem("tblenable");
        // Enabling Fruit first asks for confirmation, naming its number in brackets; No leaves it
        // disabled.
        assertTrue(list.getConfirms().get(0).contains("[01]"));
        list.answer(MessageBoxResult.No);
        assertEquals("0", enabled(fruit));
        list.select(fruit);
        list.clickItem("tblenable");
        list.answer(MessageBoxResult.Yes);
        // Yes enables Fruit with its descendants Apple and Red; Tea, in another branch, stays
        // disabled.
        assertEquals(List.of("1", "1", "1"), List.of(enabled(fruit), enabled(apple), enabled(red)));
        assertEquals("0", enabled(tea));
        list.select(tea);
        list.clickItem("tblenable");
        // Tea has no children, so no new confirmation is asked and it is enabled at once.
        assertEquals(2, list.getConfirms().size());
        assertEquals("1", enabled(tea));
    }

    @Test
    void opensStandardList() {
        ListView list = list("mdr_item_class");
        list.clickItem("tblitemclassstand");
        ListShowParameter shown = (ListShowParameter)list.getShownForms().get(0).getFormShowParameter();
        assertEquals("bd_goodsclassstandard", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The standard list opens in a main tab, flagged as opened from the item class list.
        assertEquals("1", shown.getCustomParam("isfrom_sale_itemclass"));
    }

    @Test
    void newRefusedForDisabledStandard() {
        ListView list = list("mdr_item_class");
        list.setValue("cmbstandardlst", off);
        list.invokeOperation("new");
        assertEquals(List.of(OFF), list.getMessages());
        // The refusal shows the message and opens no form; switching to the enabled standard then
        // opens one.
        assertTrue(list.getShownForms().isEmpty());
        newFromList(list, std);
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void newClassTakesListStandard() {
        long std2 = save("bd_goodsclassstandard", "number", "S3", "name", "Std2", "enable", "1");
        ListView list = list("mdr_item_class");
        list.invokeOperation("new");
        // Without a combo choice the new class takes the combo's default, std.
        assertEquals(std, ((DynamicObject)list.getShownForms().get(0).getModel().getValue("standard")).getPkValue());
        FormView edit = newFromList(list, std2);
        // Choosing std2 stores its id in the list's page cache under "standard", and the new form
        // takes std2.
        assertEquals(String.valueOf(std2), list.getService(IPageCache.class).get("standard"));
        assertEquals(std2, ((DynamicObject)edit.getModel().getValue("standard")).getPkValue());
        // A form opened outside the list gets no standard.
        assertNull(edit("mdr_item_class", null).getModel().getValue("standard"));
    }

    @Test
    void savedNumberLocked() {
        // The number is locked on a saved class and open on a new one.
        assertFalse(edit("mdr_item_class", fruit).isEnabled("number"));
        assertTrue(edit("mdr_item_class", null).isEnabled("number"));
    }

    @Test
    void parentF7LimitedToStandard() {
        FormView edit = newFromList(list("mdr_item_class"), std);
        ListShowParameter f7 = edit.f7("parent");
        // The parent F7 carries the form's standard and lists only its classes of type 0.
        assertEquals(std, f7.getCustomParam("groupStandard"));
        assertEquals(List.of(fruit, apple), ids(Host.open(f7)));
        edit = newFromList(list("mdr_item_class", "groupStandard", off), std);
        // When the list was opened with groupStandard, that param wins over the combo choice for
        // the F7.
        assertEquals(List.of(tea), ids(Host.open(edit.f7("parent"))));
        ListView list = list("mdr_item_class");
        BillShowParameter open = new BillShowParameter();
        open.setFormId("mdr_item_class");
        open.setPkId(apple);
        list.setValue("cmbstandardlst", null);
        list.showForm(open);
        ListShowParameter all = list.getShownForms().get(0).f7("parent");
        // With the combo cleared, an existing class opened from the list gets an F7 without a
        // standard, which lists all four classes, own included.
        assertNull(all.getCustomParam("groupStandard"));
        assertEquals(List.of(fruit, apple, tea, own), ids(Host.open(all)));
    }

    @Test
    void newRefusedOnEditForm() {
        FormView edit = edit("mdr_item_class", tea);
        edit.invokeOperation("new");
        assertEquals(List.of(OFF), edit.getMessages());
        // On Tea's form, under the disabled standard, new shows the message and closes the form
        // with its data unchanged.
        assertTrue(edit.isClosed());
        assertEquals("02", edit.getModel().getValue("number"));
        edit = edit("mdr_item_class", fruit);
        edit.invokeOperation("new");
        assertFalse(edit.isClosed());
        // On Fruit's form, new keeps the form open and clears it for a new record.
        assertNull(edit.getModel().getValue("number"));
    }
}
