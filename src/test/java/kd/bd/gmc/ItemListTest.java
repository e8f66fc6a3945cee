/*
 * Tests the mdr_item_info list and the assist-value and attribute-value lists. It checks how the
 * clicked tree class passes into new forms, row order, limiting rows by owner channel, the channel
 * filter column, the import-from-material operation with its refusals, and the assist-group tree.
 * The setup saves one class, two channels tied to the current user (one of them an inner org) and
 * a third channel without a user entry. item sets owner and times directly so ordering can be
 * checked, and importable saves the permission, org view and control rule that import requires.
 */
package kd.bd.gmc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class ItemListTest extends HostTest {
    long cls, ch1, ch2, ch3;

    @BeforeEach
    void data() {
        long std = save("bd_goodsclassstandard", "number", "S", "name", "Std", "enable", "1");
        cls = save("mdr_item_class", "number", "01", "name", "Fruit", "standard", std);
        ch1 = channel("C1", true);
        ch2 = channel("C2", false);
        ch3 = save("mdr_customer", "number", "C3", "name", "C3");
    }

    private long channel(String number, boolean inner) {
        return save("mdr_customer", "number", number, "name", number, "isinnerorg", inner, "userentry",
            Map.of("user", user));
    }

    /**
     * The small numbers become epoch-millisecond dates, so only their relative size matters for
     * ordering.
     */
    private static long item(String number, long owner, long modified, long created) {
        return save("mdr_item_info", "number", number, "name", number, "owner", owner, "modifytime",
            new Date(modified), "createtime", new Date(created));
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).toList();
    }

    @Test
    void newTakesSelectedClass() {
        ListView list = list("mdr_item_info");
        // Only the class node passes current_itemclass to the new form. The "0" node and the tree
        // root pass none.
        for (String node : new String[] {String.valueOf(cls), "0", list.getTreeModel().getRoot().getId()}) {
            list.getTreeView().treeNodeClick("", node);
            list.invokeOperation("new");
        }
        List<FormView> shown = list.getShownForms();
        assertEquals(String.valueOf(cls), shown.get(0).getFormShowParameter().getCustomParam("current_itemclass"));
        assertNull(shown.get(1).getFormShowParameter().getCustomParam("current_itemclass"));
        assertNull(shown.get(2).getFormShowParameter().getCustomParam("current_itemclass"));
    }

    @Test
    void orderedNewestFirstAndOrgSearchClearsCache() {
        // A has the newest modify time and comes first, B has the newest create time among the
        // rest, and 9 and 1 tie on both times and come back as 9 then 1.
        item("1", ch1, 1, 1);
        item("9", ch1, 1, 1);
        item("B", ch1, 1, 2);
        item("A", ch1, 2, 1);
        ListView list = list("mdr_item_info");
        assertEquals(List.of("A", "B", "9", "1"), numbers(list));
        // A search without useorg.id keeps this cache entry, while a search with it removes the
        // entry.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        BaseDataCtrlCacheMrg.put(type, "mdr_item_info" + org, Set.of());
        list.filterSearch(Map.of());
        assertNotNull(BaseDataCtrlCacheMrg.get(type, "mdr_item_info" + org));
        list.filterSearch(Map.of("useorg.id", org));
        assertNull(BaseDataCtrlCacheMrg.get(type, "mdr_item_info" + org));
        assertEquals(4, list.getRows().size());
    }

    @Test
    void channelLimitsRows() {
        // By default only items of ch1, the default channel, are listed. An empty owner.id widens
        // the list to both of the user's channels but not to ch3.
        item("1", ch1, 1, 1);
        item("2", ch2, 1, 1);
        item("3", ch3, 1, 1);
        ListView list = list("mdr_item_info");
        assertEquals(List.of("1"), numbers(list));
        list.filterSearch(Map.of("owner.id", ""));
        assertEquals(List.of("2", "1"), numbers(list));
        // isFromPos "1" lists all three items, and "0" lists only one.
        assertEquals(3, list("mdr_item_info", "isFromPos", "1").getRows().size());
        assertEquals(1, list("mdr_item_info", "isFromPos", "0").getRows().size());
    }

    @Test
    void channelColumn() {
        // The second filter column is a required enum on owner.id that defaults to ch1. Its items
        // are an unrestricted entry with an empty value, then C1 and C2, without ch3.
        CommonFilterColumn col = (CommonFilterColumn) list("mdr_item_info").getFilterColumns().get(1);
        assertEquals("owner.id", col.getFieldName());
        assertTrue(col.isMustInput());
        assertEquals("enum", col.getType());
        assertEquals(String.valueOf(ch1), col.getDefaultValue());
        assertEquals(List.of("不限", "C1", "C2"), col.getComboItems().stream().map(i -> i.getCaption().toString()).toList());
        assertEquals(List.of("", "" + ch1, "" + ch2), col.getComboItems().stream().map(i -> i.getValue()).toList());
        ListView lookup = Host.open(ShowFormHelper.createShowListForm("mdr_item_info", false, 0, true));
        assertEquals(2, lookup.getFilterColumns().size());
    }

    @Test
    void searchedChannelKept() {
        item("1", ch1, 1, 1);
        item("2", ch2, 1, 1);
        ListView list = list("mdr_item_info");
        // A chosen channel survives a later search that passes only useorg.id.
        list.filterSearch(Map.of("owner.id", ch2));
        assertEquals(List.of("2"), numbers(list));
        list.filterSearch(Map.of("useorg.id", org));
        assertEquals(List.of("2"), numbers(list));
    }

    private static long mat(String number, String status, String enable, long createOrg, Object... more) {
        // The extra key/value pairs are appended after the defaults.
        return save("bd_material", Stream.concat(Stream.of("number", number, "name", number, "status", status,
            "enable", enable, "createorg", createOrg, "unitconvertdir", "X"), Stream.of(more)).toArray());
    }

    private long importable() {
        // importRefusedOrFailed shows that import needs this permission row and an org view that
        // contains the use org.
        save("bos_permission", "user", user, "org", org, "entity", "mdr_item_info", "permitem", "47156aff000000ac");
        long view = save("bos_org_viewschema", "number", "V");
        save("bos_basedatactrl", "entity", "mdr_item_info", "ctrlview", view, "ctrlstrategy", ",5,6");
        return view;
    }

    private static String vals(DynamicObject o, String... keys) {
        return Arrays.stream(keys).map(k -> String.valueOf(o.get(k))).collect(Collectors.joining(" "));
    }

    @Test
    void importMakesItems() {
        // The picker offers only M1 and M2. M3 has another status, M4 is disabled, M5 belongs to
        // org2 and M6 already has an item.
        save("bos_org_structure", "view", importable(), "org", org);
        long u1 = save("bd_measureunits", "number", "u1"), u2 = save("bd_measureunits", "number", "u2");
        long m1 = mat("M1", "C", "1", org, "modelnum", "X1", "baseunit", u1, "enablelot", true, "enableserial", true,
            "serialmu", u2, "auxptyunit", u2, "unitconvertdir", "A", "isoutputrequest", true, "isuseauxpty", true);
        save("bd_materialinventoryinfo", "masterid", m1, "inventoryunit", u2);
        long m2 = mat("M2", "C", "1", org, "baseunit", u1, "unitconvertdir", "D");
        mat("M3", "A", "1", org);
        mat("M4", "C", "0", org);
        mat("M5", "C", "1", save("bos_org", "number", "O2"));
        save("mdr_item_info", "number", "I6", "material", mat("M6", "C", "1", org));
        ListView list = list("mdr_item_info");
        list.filterSearch(Map.of("useorg.id", org, "owner.id", ch2));
        list.invokeOperation("importfrommaterial");
        ListView picker = (ListView) list.getShownForms().get(0);
        assertTrue(((ListShowParameter) picker.getFormShowParameter()).isMultiSelect());
        assertEquals(List.of("M1", "M2"), numbers(picker));
        picker.select(m1, m2);
        picker.close();
        assertEquals(List.of("导入物料生成商品信息成功"), list.getMessages());
        assertEquals(List.of("M2", "M1"), numbers(list));
        DynamicObject i2 = list.getRows().get(0), i1 = list.getRows().get(1);
        // The item for M1 takes its units and flags from the material. The units from auxptyunit,
        // serialmu and inventoryunit fill the assist, serial and stock units, and "A" again
        // becomes conversionfor "B". The owner is the searched ch2, and the org fields are the use
        // org.
        assertEquals(String.join(" ", "M1 M1 X1", "" + u1, "" + u1, "" + u1, "" + u1, "" + u2, "" + u2, "" + u2,
            "B true true true true A 1 1 0 1", "" + user, "1 5", "" + org, "" + org, "" + ch2),
            vals(i1, "number", "name", "modelnum", "baseunit_id", "saleunit_id", "orderunit_id", "retailunit_id",
                "stockunit_id", "assistunit_id", "serialunit_id", "conversionfor", "enablelot", "enableserial",
                "onlyoutandinrequest", "hasattr", "status", "enable", "isonsell", "nonsingle", "goodsbelong",
                "creator_id", "itemtypeid_id", "ctrlstrategy", "createorg_id", "org_id", "owner_id"));
        assertNotNull(i1.get("createtime"));
        // M2 has no inventory info, so its stock unit is its base unit u1.
        assertEquals(u1 + " D", vals(i2, "stockunit_id", "conversionfor"));
    }

    @Test
    void importRefusedOrFailed() {
        ListView list = list("mdr_item_info");
        // Each call adds one tip, in order. The first has no use org, the second comes before any
        // permission exists, and the third has the rule but org outside the view. The fourth has
        // only org2 in the view.
        list.invokeOperation("importfrommaterial");
        list.filterSearch(Map.of("useorg.id", org, "owner.id", ""));
        list.invokeOperation("importfrommaterial");
        long view = importable();
        list.invokeOperation("importfrommaterial");
        long org2 = save("bos_org", "number", "O2");
        save("bos_permission", "user", user, "org", org2, "entity", "mdr_item_info");
        save("bos_org_structure", "view", view, "org", org2);
        list.invokeOperation("importfrommaterial");
        assertEquals(List.of("请选择使用组织", "没有当前组织下的操作权限，禁止操作", "找不到有权创建", "当前组织不允许创建基础数据"),
            list.getTips());
        save("bos_org_structure", "view", view, "org", org);
        // With org in the view and an empty owner.id, the call stops at a message asking for a
        // channel and opens no picker.
        list.invokeOperation("importfrommaterial");
        assertEquals(List.of("请选择销售渠道。"), list.getMessages());
        assertTrue(list.getShownForms().isEmpty());
        // An item numbered M1 already exists, so importing material M1 for ch1 fails, reports one
        // message and creates no item for m.
        long m = mat("M1", "C", "1", org);
        item("M1", ch2, 1, 1);
        list.filterSearch(Map.of("owner.id", ch1));
        list.invokeOperation("importfrommaterial");
        ListView picker = (ListView) list.getShownForms().get(0);
        picker.select(m);
        picker.close();
        assertFalse(list.getOperationResults().get(0).isSuccess());
        assertEquals(1, list.getMessages().size());
        assertTrue(Store.find("mdr_item_info", new QFilter("material", "=", m)).isEmpty());
    }

    @Test
    void attributesInItemColumn() {
        long item = item("I", ch1, 1, 1);
        long color = save("mdr_assist_group", "number", "c", "name", "Color");
        long size = save("mdr_assist_group", "number", "s", "name", "Size");
        save("mdr_item_attrvalue", "number", "V1", "item", item,
            "attrentity", Map.of("attrvalue", save("mdr_assist_value", "name", "Red", "group", color)),
            "attrentity", Map.of("attrvalue", save("mdr_assist_value", "name", "L", "group", size)));
        save("mdr_item_attrvalue", "number", "V2", "item", item);
        ListView list = list("mdr_item_attrvalue");
        // The item column shows group:value pairs joined by spaces, and a value set with no values
        // gives null.
        assertEquals("Color:Red Size:L", list.getRows().get(0).getDynamicObject("item").getString("number"));
        assertNull(list.getRows().get(1).getDynamicObject("item").getString("number"));
    }

    @Test
    void assistTreeSortedTwoLevelsNewFromRoot() {
        long b = save("mdr_assist_group", "number", "b", "name", "B", "sort", 2);
        long a = save("mdr_assist_group", "number", "a", "name", "A", "sort", 1);
        save("mdr_assist_group", "number", "c", "name", "C", "sort", 0, "parent", b);
        ListView list = list("mdr_assist_value");
        TreeView tree = list.getTreeView();
        // Root children are ordered by sort, so A (1) comes before B (2). Expanding b loads its
        // child c.
        assertEquals(List.of("A", "B"), tree.getNode(list.getTreeModel().getRoot().getId()).getChildren().stream()
            .map(TreeNode::getText).toList());
        tree.queryTreeNodeChildren("", String.valueOf(b));
        assertEquals(3, tree.getNodes().size());
        // New from the root is allowed, while new from group a is refused with a tip.
        list.treeToolbarClick("btnnew");
        assertTrue(list.getTips().isEmpty());
        tree.treeNodeClick("", String.valueOf(a));
        list.treeToolbarClick("btnnew");
        assertEquals(List.of("只允许从根节点新增。"), list.getTips());
    }
}
