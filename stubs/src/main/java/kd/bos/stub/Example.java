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
        long standard = save("bd_goodsclassstandard", "number", "S1", "name", "Standard", "enable", "1", 0L);
        long fruit = save("mdr_item_class", "number", "01", "name", "Fruit", "standard", standard, 0L);
        save("mdr_item_class", "number", "0101", "name", "Apple", "standard", standard, fruit);
        save("mdr_item_class", "number", "02", "name", "Tea", "standard", standard, 0L);

        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("mdr_item_class");
        ListView list = Host.open(param);
        print("Opened", list);

        list.select(fruit);
        list.clickItem("tblenable");
        System.out.println("Confirm: " + list.getConfirms());
        list.answer(MessageBoxResult.Yes);
        print("After Yes", list);
        System.exit(0);
    }

    private static long save(String entity, String numberKey, String number, String nameKey, String name,
        String key, Object value, long parent) {
        DynamicObject obj = Store.create(entity);
        obj.set(numberKey, number);
        obj.set(nameKey, name);
        obj.set(key, value);
        if (parent != 0L) {
            obj.set("parent", parent);
        }
        Store.save(obj);
        return obj.getLong("id");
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
