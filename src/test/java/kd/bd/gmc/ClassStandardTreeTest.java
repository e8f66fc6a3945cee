/*
 * Tests the class standard tree of the item list: the standard combo filled from enabled standards
 * the user holds permission on, the class tree of the chosen standard and its lazy loading, the
 * rows a node click lists, the rebuild on another standard and the reload on a use org filter.
 * Each test builds on HostTest's store, org, user and permission, adding standards, classes and
 * items owned by the user's channel.
 */
package kd.bd.gmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.gmc.formplugin.classstandard.GroupClassStandardList;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class ClassStandardTreeTest extends HostTest {
    /**
     * Root node id; a click on it with parent "" lists every row, and the node "0" beneath it
     * lists items with no class in the current standard.
     */
    private static final String ROOT = GroupClassStandardList.ROOTNODEID;
    private long s2;
    private long fruit;
    private long apple;
    private long tea;
    private long chan;

    @BeforeEach
    void data() {
        // Standard 1 gets a fixed id so tests can pass 1L; S3 is disabled and never reaches the
        // combo.
        save("bd_goodsclassstandard", "id", 1L, "number", "S1", "name", "Main", "enable", "1");
        s2 = save("bd_goodsclassstandard", "number", "S2", "name", "Other", "enable", "1");
        save("bd_goodsclassstandard", "number", "S3", "name", "Off", "enable", "0");
        fruit = cls("01", "Fruit", 1L, 0L);
        apple = cls("0101", "Apple", 1L, fruit);
        tea = cls("02", "Tea", s2, 0L);
        // A channel whose user entries hold the logged-in user, so items owned by it belong to
        // that user.
        chan = save("mdr_customer", "userentry", Map.of("user", user));
    }

    /**
     * Parent 0L makes a top class; the node text joins number and name, as "01 Fruit".
     */
    private static long cls(String number, String name, long standard, long parent) {
        return save("mdr_item_class", "number", number, "name", name, "standard", standard, "parent", parent);
    }

    /** An item of the user's channel, classed under the given standard/class pairs. */
    private long item(String number, long... classes) {
        List<Object> values = new ArrayList<>(List.of("number", number, "owner", chan));
        // Reads the varargs as standard/class pairs, one class entry row each; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < classes.length; i += 2) {
            values.addAll(List.of("itemclassentity", Map.of("classstandardid", classes[i], "goodsclasssid", classes[i + 1])));
        }
        return save("mdr_item_info", values.toArray());
    }

    private static List<String> texts(ListView list) {
        return list.getTreeView().getNodes().stream().map(TreeNode::getText).toList();
    }

    private static Set<String> combo(ListView list) {
        return ((ComboEdit)list.getControl("cmbstandardlst")).getComboItems().stream().map(c -> c.getValue())
            .collect(Collectors.toSet());
    }

    private static Set<Long> rows(ListView list) {
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void openFillsStandards() {
        ListView list = list("mdr_item_info");
        assertEquals(Set.of("1", "" + s2), combo(list));
        assertEquals("1", list.getModel().getValue("cmbstandardlst"));
        assertEquals(List.of("商品信息", "01 Fruit", "未分类"), texts(list));
        assertEquals("" + s2, list("mdr_item_info", "groupStandard", s2).getModel().getValue("cmbstandardlst"));
        Store.delete("bd_goodsclassstandard", 1L);
        list = list("mdr_item_info");
        assertEquals("" + s2, list.getModel().getValue("cmbstandardlst"));
        assertEquals(List.of("商品信息", "02 Tea", "未分类"), texts(list));
        // With no permission row left the combo is empty and blank, yet the tree still lists
        // Fruit, whose standard id is 1.
        Store.find("bos_permission").forEach(p -> Store.delete("bos_permission", p.getPkValue()));
        list = list("mdr_item_info");
        assertEquals(Set.of(), combo(list));
        assertEquals("", list.getModel().getValue("cmbstandardlst"));
        assertEquals(List.of("商品信息", "01 Fruit", "未分类"), texts(list));
        long none = item("i1");
        // The "0" node lists an item that has no class entry at all.
        list.getTreeView().treeNodeClick(ROOT, "0");
        assertEquals(Set.of(none), rows(list));
    }

    @Test
    void treeLoadsAndOpens() {
        long red = cls("010101", "Red", 1L, apple);
        ListView list = list("mdr_item_info");
        TreeView tree = list.getTreeView();
        // Loading Fruit's children appends Apple after the other nodes and marks Fruit opened.
        tree.queryTreeNodeChildren(ROOT, "" + fruit);
        assertEquals(List.of("商品信息", "01 Fruit", "未分类", "0101 Apple"), texts(list));
        assertTrue(tree.getNode("" + fruit).getIsOpened());
        long pear = cls("0102", "Pear", 1L, fruit);
        long item = item("i1", 1L, red);
        tree.treeNodeClick("" + fruit, "" + apple);
        // Pear and Red were saved after the tree loaded; opening reloads them under their parents
        // and keeps Apple focused, and Apple's rows include the item classed under its child Red.
        list.click("btn_open");
        assertTrue(texts(list).containsAll(List.of("0102 Pear", "010101 Red")));
        assertEquals("" + fruit, tree.getNode("" + pear).getParentid());
        assertEquals("" + apple, tree.getTreeState().getFocusNodeId());
        assertEquals(Set.of(item), rows(list));
    }

    @Test
    void nodeListsItems() {
        long inApple = item("i1", 1L, apple);
        long inTea = item("i2", s2, tea);
        long none = item("i3");
        // Nut's number 010 starts with Fruit's 01, but Nut is a top class, so a Fruit click must
        // not list its item.
        long inSibling = item("i4", 1L, cls("010", "Nut", 1L, 0L));
        ListView list = list("mdr_item_info");
        assertEquals(Set.of(inApple, inTea, none, inSibling), rows(list));
        list.getTreeView().treeNodeClick(ROOT, "" + fruit);
        assertEquals(Set.of(inApple), rows(list));
        list.getTreeView().treeNodeClick("" + fruit, "" + apple);
        assertEquals(Set.of(inApple), rows(list));
        list.getTreeView().treeNodeClick(ROOT, "0");
        // The "0" node takes the Tea item, classed only in standard S2, and the item with no
        // class.
        assertEquals(Set.of(inTea, none), rows(list));
        list.getTreeView().treeNodeClick("", ROOT);
        assertEquals(Set.of(inApple, inTea, none, inSibling), rows(list));
    }

    @Test
    void otherStandardRebuildsTree() {
        ListView list = list("mdr_item_info");
        list.getTreeView().treeNodeClick(ROOT, "" + fruit);
        list.setValue("cmbstandardlst", s2);
        assertEquals(List.of("商品信息", "02 Tea", "未分类"), texts(list));
        // Switching the standard rebuilds the tree for S2 and moves the focus back to the root.
        assertEquals(ROOT, list.getTreeView().getTreeState().getFocusNodeId());
    }

    @Test
    void useOrgReloadsStandards() {
        // A second org with its own standard S4 and a permission on standards there adds S4 to the
        // combo.
        long org2 = save("bos_org", "number", "B", "name", "Branch", "enable", "1");
        long s4 = save("bd_goodsclassstandard", "number", "S4", "name", "Branch", "enable", "1", "createorg", org2);
        save("bos_permission", "user", user, "org", org2, "entity", "bd_goodsclassstandard");
        long nut = cls("03", "Nut", s4, 0L);
        ListView list = list("mdr_item_info");
        assertEquals(Set.of("1", "" + s2, "" + s4), combo(list));
        // Filtering the use org narrows the combo to S4 and the tree to its class; repeating the
        // filter keeps the focused node.
        list.filterSearch(Map.of("useorg.id", org2));
        assertEquals(Set.of("" + s4), combo(list));
        assertEquals(List.of("商品信息", "03 Nut", "未分类"), texts(list));
        list.getTreeView().treeNodeClick(ROOT, "" + nut);
        list.filterSearch(Map.of("useorg.id", org2));
        assertEquals("" + nut, list.getTreeView().getTreeState().getFocusNodeId());
    }
}
