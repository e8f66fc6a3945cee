// Stand-in of the host platform: the start; it does the host's part and opens the item class list.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Host.login(1L, 1L);
        long standard = Store.save("bd_goodsclassstandard", "number", "S1", "name", "Standard", "enable", "1");
        long fruit = Store.save("mdr_item_class", "number", "01", "name", "Fruit", "standard", standard, "enable", "0");
        Store.save("mdr_item_class", "number", "0101", "name", "Apple", "standard", standard, "enable", "0", "parent", fruit);
        Store.save("mdr_item_class", "number", "0102", "name", "Pear", "standard", standard, "enable", "0", "parent", fruit);

        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("mdr_item_class");
        ListView list = Host.open(param);
        print("Opened", list);

        list.select(fruit);
        list.clickItem("tblenable");
        System.out.println("Confirm: " + list.getConfirms());
        list.answer(MessageBoxResult.Yes);
        print("After Yes", list);
    }

    private static void print(String title, ListView list) {
        System.out.println(title + ": tree " + list.getTreeView().getNodes().stream()
            .map(node -> node.getText() + "(" + node.getId() + ")").toList());
        for (DynamicObject row : list.getRows()) {
            System.out.println("  list row " + row.getString("number") + " " + row.getString("name") + " enable="
                + row.getString("enable"));
        }
        for (DynamicObject row : Store.find("mdr_item_class")) {
            System.out.println("  stored " + row.getString("longnumber") + " enable=" + row.getString("enable"));
        }
    }
}
