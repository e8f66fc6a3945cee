/*
 * Tests the form that the item-class list's quicklynew operation opens. The form shows a
 * material-group tree on the left and an item-class tree on the right, and material groups can be
 * copied under item classes. The setup saves two material-group standards, with a three-level
 * chain a > b > c under one of them, three goods-class standards of differing scope, and three
 * item classes, one of them already linked to a material group. Each test drives the form through
 * tree checks, button clicks, searches and model values. It then asserts on tree nodes, tips,
 * page-cache entries and the mdr_item_class rows that carry a material link.
 */
package kd.bd.gmc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class ItemClassViewTest extends HostTest {
    /**
     * The data method refills these ids before each test. The a, b, c chain and the groups d and e
     * belong to standard ms, x belongs to ms0, i2 is a child of i1, and ie links to e.
     */
    long ms0, ms, a, b, c, d, e, x, g1, g3, i1, i2, ie;
    ListView list;
    FormView v;
    TreeView mt, it;

    @BeforeEach
    void data() {
        // ms0 has no ispreset flag while ms has one, and openFillsCombosAndTrees expects ms to be
        // the default material standard.
        ms0 = save("bd_materialgroupstandard", "number", "MS0", "name", "Other", "enable", "1");
        ms = save("bd_materialgroupstandard", "number", "MS", "name", "Main", "enable", "1", "ispreset", true);
        a = mg("MA", "Fruit", ms, 0);
        b = mg("MB", "Apple", ms, a);
        c = mg("MC", "Pineapple", ms, b);
        d = mg("MD", "Tea", ms, 0);
        e = mg("ME", "Veg", ms, 0);
        x = mg("MX", "Rice", ms0, 0);
        // This group sits under ms but its createorg is another org, and it never shows up in the
        // material tree in openFillsCombosAndTrees.
        long other = save("bos_org", "number", "O", "name", "Other", "enable", "1");
        save("bd_materialgroup", "number", "MF", "name", "Foreign", "standard", ms, "enable", true, "createorg", other);
        // The scopes are "0", "1" and "0,1". Only G1 and G3 reach the item-standard combo in
        // openFillsCombosAndTrees.
        g1 = save("bd_goodsclassstandard", "number", "G1", "name", "Goods", "enable", "1", "scope", "0");
        save("bd_goodsclassstandard", "number", "G2", "name", "Outer", "enable", "1", "scope", "1");
        g3 = save("bd_goodsclassstandard", "number", "G3", "name", "Both", "enable", "1", "scope", "0,1",
            "ispreset", true);
        i1 = save("mdr_item_class", "number", "I1", "name", "Food", "standard", g1, "enable", "1");
        i2 = save("mdr_item_class", "number", "I2", "name", "Snack", "standard", g1, "enable", "1", "parent", i1);
        // Because ie is linked to e, the left tree shows e under the id e + "_1" with text
        // appended to its name.
        ie = save("mdr_item_class", "number", "IE", "name", "Greens", "standard", g1, "enable", "1", "materialclassid", e);
        list = list("mdr_item_class");
        // The test takes the first shown form as v and binds the left tree as mt and the right
        // tree as it.
        list.invokeOperation("quicklynew");
        v = list.getShownForms().get(0);
        mt = v.getControl("materialclasstree");
        it = v.getControl("itemclassviewtree");
    }

    private long mg(String number, String name, long standard, long parent) {
        // A parent of 0 is the caller's way of saying root, and it is stored as null.
        return save("bd_materialgroup", "number", number, "name", name, "standard", standard, "enable", true,
            "parent", parent == 0 ? null : parent);
    }

    private static String s(long id) {
        return String.valueOf(id);
    }

    private static List<String> ids(TreeView tree) {
        return tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static List<String> checked(TreeView tree) {
        return tree.getTreeState().getSelectedNodeId();
    }

    private static List<String> parents(TreeView tree, long... ids) {
        // Gives one parent id per given node id, in argument order. A node that is not loaded
        // makes getNode return null, so the lookup throws.
        return Arrays.stream(ids).mapToObj(id -> tree.getNode(s(id)).getParentid())
            .collect(Collectors.toList());
    }

    private String cache(String key) {
        return v.getService(IPageCache.class).get(key);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> adds() {
        // The _addNode_ cache entry is JSON that maps each added node id to its parentid, text,
        // number and standard. It is null when nothing is pending.
        return SerializationUtils.fromJsonString(cache("_addNode_"), Map.class);
    }

    /**
     * The left checks are not undone here, because addByLevelAndOrder shows that the form clears
     * them itself after an add. The target is unchecked after the click so the next call starts
     * with an empty right selection.
     */
    private void addUnder(long target, String button, long... left) {
        for (long id : left) {
            mt.checkNode(s(id), true);
        }
        it.checkNode(s(target), true);
        v.click(button);
        it.checkNode(s(target), false);
    }

    private static String stored() {
        // The rows are sorted and joined so the comparison does not depend on store order. One
        // entry looks like I1!MA/Fruit/<g1 id>/<a id>.
        return Store.find("mdr_item_class", new QFilter("materialclassid", ">", 0)).stream()
            .map(o -> o.getString("longnumber") + "/" + o.getString("name") + "/" + o.getLong("standard_id") + "/"
                + o.getLong("materialclassid_id")).sorted().collect(Collectors.joining(","));
    }

    private String row(String longNumber, String name, long material) {
        return longNumber + "/" + name + "/" + g1 + "/" + material;
    }

    @Test
    void openFillsCombosAndTrees() {
        assertEquals(List.of(s(g1), s(g3)), ((ComboEdit) v.getControl("itemclassstandard")).getComboItems()
            .stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(2, ((ComboEdit) v.getControl("materialclassstandard")).getComboItems().size());
        assertEquals(s(g1), v.getModel().getValue("itemclassstandard"));
        assertEquals(s(ms), v.getModel().getValue("materialclassstandard"));
        assertEquals(true, v.getModel().getValue("ismaterialclasschild"));
        // Only root level is loaded here: the "0" node, a, d and e under its suffixed id. b and c
        // wait for expansion, x belongs to ms0, and the other org's group is missing.
        assertEquals(List.of("0", s(a), s(d), e + "_1"), ids(mt));
        assertEquals("Veg(已添加)", mt.getNode(e + "_1").getText());
        // i2 is absent until i1 is expanded.
        assertEquals(List.of("0", s(i1), s(ie)), ids(it));
        assertEquals("全部", it.getNode("0").getText());
        assertEquals("全部", mt.getNode("0").getText());
    }

    @Test
    void standardChangeRebuildsTrees() {
        v.setValue("materialclassstandard", s(ms0));
        assertEquals(List.of("0", s(x)), ids(mt));
        // g3 has no item classes, so only the "0" node remains.
        v.setValue("itemclassstandard", s(g3));
        assertEquals(List.of("0"), ids(it));
    }

    @Test
    void expandLoadsChildren() {
        // Linking b to an item class makes it load as b + "_1" when a is expanded. c is then
        // parented to that suffixed id.
        save("mdr_item_class", "number", "IB", "name", "Apples", "standard", g1, "materialclassid", b);
        mt.queryTreeNodeChildren("0", s(a));
        assertEquals(s(a), mt.getNode(b + "_1").getParentid());
        mt.queryTreeNodeChildren(s(a), b + "_1");
        assertEquals(b + "_1", mt.getNode(s(c)).getParentid());
        it.queryTreeNodeChildren("0", s(i1));
        assertEquals("Snack", it.getNode(s(i2)).getText());
    }

    @Test
    void checkCascades() {
        // With ismaterialclasschild at its default true, checking a also checks b and c even
        // though they were not loaded yet, and c gets loaded as a result.
        mt.checkNode(s(a), true);
        assertEquals(List.of(s(a), s(b), s(c)), checked(mt));
        assertNotNull(mt.getNode(s(c)));
        mt.checkNode(s(a), false);
        assertEquals(List.of(), checked(mt));
        v.setValue("ismaterialclasschild", false);
        mt.checkNode(s(a), true);
        assertEquals(List.of(s(a)), checked(mt));
    }

    @Test
    void searchFocusesMatches() {
        Search search = v.getControl("materialclasssearchap");
        // "pple" first focuses Apple (b) and expands a. The same text searched again moves to the
        // next match, Pineapple (c), and expands b.
        search.search("pple");
        assertEquals(s(b), mt.getTreeState().getFocusNodeId());
        assertTrue(mt.isExpanded(s(a)));
        search.search("pple");
        assertEquals(s(c), mt.getTreeState().getFocusNodeId());
        assertTrue(mt.isExpanded(s(b)));
        ((Search) v.getControl("itemclasssearchap")).search("Snack");
        assertEquals(s(i2), it.getTreeState().getFocusNodeId());
        search.search("zzz");
        assertEquals(List.of("未找到匹配的分类。"), v.getTips());
    }

    @Test
    void addByLevelAndOrder() {
        // A level add puts a, b and c all directly under i1. An order add of the same group then
        // rebuilds the chain i1 > a > b > c.
        addUnder(i1, "btn_leveladd", a);
        assertEquals(List.of(s(i1), s(i1), s(i1)), parents(it, a, b, c));
        assertEquals(List.of(), checked(mt));
        addUnder(i1, "btn_orderadd", a);
        assertEquals(List.of(s(i1), s(a), s(b)), parents(it, a, b, c));
        assertEquals(Map.of("parentid", s(b), "text", "Pineapple", "number", "MC", "standard", s(g1)), adds().get(s(c)));
    }

    @Test
    void addRefused() {
        // There are three refusals, one tip each. First d is checked with no right node checked.
        // Then i1 and i2 are both checked on the right, which gives the count of 2. Finally the
        // left selection includes the already linked e + "_1".
        mt.checkNode(s(d), true);
        v.click("btn_leveladd");
        it.queryTreeNodeChildren("0", s(i1));
        it.checkNode(s(i1), true);
        it.checkNode(s(i2), true);
        v.click("btn_leveladd");
        it.checkNode(s(i2), false);
        mt.checkNode(e + "_1", true);
        v.click("btn_orderadd");
        assertEquals(List.of("请从右树选择一个商品分类作为上级。", "请从右树选择一个商品分类作为上级，当前已选数量：2",
            "请从左树重新选择要添加的物料分类，已添加过的物料分类不能再添加。"), v.getTips());
        assertNull(cache("_addNode_"));
        assertNull(it.getNode(s(d)));
    }

    @Test
    void removeAdded() {
        // Deleting with nothing checked gives a tip, and so does deleting the existing i1.
        // Deleting the added a also removes its subtree, which leaves only d pending in the cache.
        v.click("btn_deletenode");
        addUnder(i1, "btn_orderadd", a, d);
        it.checkNode(s(i1), true);
        v.click("btn_deletenode");
        it.checkNode(s(i1), false);
        it.checkNode(s(a), true);
        v.click("btn_deletenode");
        assertEquals(List.of("请从右树选择需要移除的商品分类。", "请从右树选择新添加的商品分类，已经存在的商品分类不能移除。"), v.getTips());
        assertNull(it.getNode(s(a)));
        assertNull(it.getNode(s(c)));
        assertNotNull(it.getNode(s(i1)));
        assertEquals(Set.of(s(d)), adds().keySet());
    }

    @Test
    void uncheckButtons() {
        mt.checkNode(s(a), true);
        it.checkNode(s(i1), true);
        v.click("btn_uncheckmaterialclass");
        assertEquals(List.of(), checked(mt));
        assertEquals(List.of(s(i1)), checked(it));
        v.click("btn_uncheckitemclass");
        assertEquals(List.of(), checked(it));
    }

    @Test
    void saveWritesAddsMovesDeletes() {
        // Saving writes a, b and c as item classes under I1, with long numbers joined by "!". It
        // also clears the pending cache.
        addUnder(i1, "btn_orderadd", a);
        v.invokeOperation("save");
        assertEquals(row("I1!MA!MB!MC", "Pineapple", c) + "," + row("I1!MA!MB", "Apple", b) + ","
            + row("I1!MA", "Fruit", a) + "," + row("IE", "Greens", e), stored());
        assertNull(cache("_addNode_"));
        // Deleting the saved a and adding it again under i2 leaves _addNode_ empty, and the next
        // save moves the subtree under I2.
        it.queryTreeNodeChildren("0", s(i1));
        it.checkNode(s(a), true);
        v.click("btn_deletenode");
        addUnder(i2, "btn_orderadd", a);
        assertNull(cache("_addNode_"));
        v.invokeOperation("save");
        assertTrue(stored().startsWith(row("I1!I2!MA!MB!MC", "Pineapple", c)));
        // Deleting b, then cancelling the close prompt and saving, removes b and c from the store
        // and clears the _deleteNode_ cache.
        it.checkNode(s(b), true);
        v.click("btn_deletenode");
        v.close();
        v.answer(MessageBoxResult.Cancel);
        v.invokeOperation("save");
        assertEquals(row("I1!I2!MA", "Fruit", a) + "," + row("IE", "Greens", e), stored());
        assertNull(cache("_deleteNode_"));
        // An item class that already uses number MB makes the save of the re-added b fail with
        // that message, and the store stays unchanged.
        save("mdr_item_class", "number", "MB", "name", "Taken");
        addUnder(i1, "btn_orderadd", b);
        v.invokeOperation("save");
        assertEquals("number MB exists", v.getOperationResults().get(0).getMessage());
        assertEquals(row("I1!I2!MA", "Fruit", a) + "," + row("IE", "Greens", e), stored());
        // After Yes the form closes. The list row for MA shows parent i2, and a second form loads
        // the saved node under its own record id.
        v.close();
        v.answer(MessageBoxResult.Yes);
        assertTrue(v.isClosed());
        DynamicObject fruit = list.getRows().stream().filter(r -> "MA".equals(r.getString("number"))).findFirst().get();
        assertEquals(i2, fruit.getDynamicObject("parent").getPkValue());
        list.invokeOperation("quicklynew");
        TreeView reopened = list.getShownForms().get(1).getControl("itemclassviewtree");
        reopened.queryTreeNodeChildren("0", s(i1));
        reopened.queryTreeNodeChildren(s(i1), s(i2));
        assertEquals(s(i2), reopened.getNode(fruit.getString("id")).getParentid());
    }

    @Test
    void closeAsks() {
        // While an add is pending, close asks for one confirmation. Cancel keeps the form open and
        // Yes closes it, after which the list includes IN, which was saved directly to the store.
        addUnder(i1, "btn_leveladd", d);
        v.close();
        assertFalse(v.isClosed());
        assertEquals(1, v.getConfirms().size());
        v.answer(MessageBoxResult.Cancel);
        assertFalse(v.isClosed());
        save("mdr_item_class", "number", "IN", "name", "New", "standard", g1);
        v.close();
        v.answer(MessageBoxResult.Yes);
        assertTrue(v.isClosed());
        assertTrue(list.getRows().stream().anyMatch(r -> "IN".equals(r.getString("number"))));
    }
}
