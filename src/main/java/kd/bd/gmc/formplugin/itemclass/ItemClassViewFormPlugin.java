/*
 * Builds an item-class view tree on the right from the material-class tree on the left and stages
 * the changes until save. Both trees load lazily from the standard chosen in their combo boxes,
 * and a JSON copy of each root node is kept in the page cache so later events can find nodes,
 * parents and long numbers. The add and delete buttons do their work inside beforeClick, recording
 * pending entries in three page-cache maps: _addNode_, _updateNode_ and _deleteNode_. Save packs
 * these maps into one operation variable, with adds and updates ordered by tree level; success
 * drops them, and while isdatachangedflag stays set beforeClosed asks before closing.
 */
package kd.bd.gmc.formplugin.itemclass;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bd.gmc.common.f7.F7Utils;
import kd.bd.gmc.common.pagemodel.ClassTreeSearchParam;
import kd.bd.gmc.common.util.ClassTreeUtils;
import kd.bd.gmc.common.util.CommonUtils;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 商品分类维护
 */
public class ItemClassViewFormPlugin extends AbstractFormPlugin
    implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
  private static final Log log = LogFactory.getLog(ItemClassViewFormPlugin.class);
  /**
   * Static, so one pool of two threads is shared by every instance of this plugin;
   * loadClassViewTree submits the left and right tree loads to it so they run side by side.
   */
  private static ThreadPool threadPool =
      ThreadPools.newFixedThreadPool("ItemClassViewFormPlugin.ThreadPools", 2);

  /** 物料分类树根节点缓存 **/
  public static final String CACHE_MATERIALCLASS_TREE_ROOTNODE = "CACHE_MATERIALCLASS_TREE_ROOTNODE";
  /**
   * 物料分类树根节点是否已展开
   */
  public static final String CACHE_MATERIALCLASS_TREE_ROOTNODE_CHECKED =
      "CACHE_MATERIALCLASS_TREE_ROOTNODE_CHECKED";
  /**
   * 商品分类视图树根节点缓存
   */
  public static final String CACHE_ITEMCLASSVIEW_TREE_ROOTNODE = "CACHE_ITEMCLASSVIEW_TREE_ROOTNODE";

  /**
   * 注册事件
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 物料分类树查询及勾选事件
    TreeView materialClassTreeView = (TreeView) this.getControl("materialclasstree");
    // The query listener makes queryTreeNodeChildren supply children when a node is expanded; the
    // check listener routes ticks to treeNodeCheck, which can cascade to lower material classes.
    materialClassTreeView.addTreeNodeQueryListener(this);
    materialClassTreeView.addTreeNodeCheckListener(this);
    // 商品分类视图树查询及勾选事件
    TreeView itemClassTreeView = (TreeView) this.getControl("itemclassviewtree");
    // Ticks on this tree also reach treeNodeCheck, which ignores every tree key except
    // materialclasstree.
    itemClassTreeView.addTreeNodeQueryListener(this);
    itemClassTreeView.addTreeNodeCheckListener(this);
    // 添加按钮业务事件
    this.addClickListeners(new String[] {"btn_leveladd", "btn_orderadd", "btn_deletenode",
        "btn_uncheckmaterialclass", "btn_uncheckitemclass"});
    this.addItemClickListeners(new String[] {"tbmain"});
    // 左树检索事件
    Search materialClassSearch = (Search) this.getView().getControl("materialclasssearchap");
    // The search controls are looked up on the view and may be absent, so a listener is only
    // attached when the control exists.
    if (materialClassSearch != null) {
      materialClassSearch.addEnterListener(this);
    }
    // 右树检索事件
    Search itemClassSearch = (Search) this.getView().getControl("itemclasssearchap");
    if (itemClassSearch != null) {
      itemClassSearch.addEnterListener(this);
    }
  }

  /**
   * 数据加载后
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
  }

  /**
   * 创建新数据后
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    // The combo boxes are filled before loadClassViewTree because both tree loads read the chosen
    // standard ids back from the model; ismaterialclasschild starts as true, so ticking a material
    // class also ticks its lower classes by default.
    super.afterCreateNewData(e);
    // 设置物料分类标准
    this.setClassStandardComboEdit("materialclassstandard", "bd_materialgroupstandard");
    // 设置商品分类标准
    this.setClassStandardComboEdit("itemclassstandard", "bd_goodsclassstandard");
    // 设置包含下级物料分类默认值为true
    this.getModel().setValue("ismaterialclasschild", Boolean.TRUE);
    // 初始化物料树及商品分类树视图
    loadClassViewTree();
  }

  /**
   * 属性值发生变化
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    switch (propertyName) {
      // A new material standard rebuilds the left tree; removing the checked marker makes the next
      // cascade from the root query the whole standard again instead of trusting what was loaded
      // for the old standard.
      case "materialclassstandard":
        // 初始化物料分类树
        initMaterialClassStandardViewTree();
        // 物料树展开标记
        this.getPageCache().remove(CACHE_MATERIALCLASS_TREE_ROOTNODE_CHECKED);
        break;
      // A new item-class standard only rebuilds the right tree; the pending add, update and delete
      // caches are not touched here.
      case "itemclassstandard":
        // 初始化商品分类树
        initItemClassStandardViewTree();
        break;
      default:
        break;
    }
  }

  /**
   * 搜索
   */
  @Override
  public void search(SearchEnterEvent evt) {
    // 获取搜索内容
    String searchText = evt.getText();
    Search search = (Search) evt.getSource();
    // 要搜索的树
    TreeView treeView = null;
    // 缓存key
    String rootNodeView = "";
    long standardId = 0;
    // Any search control other than materialclasssearchap is treated as the right-tree search,
    // taking the item-class tree, its root cache key and the item-class standard.
    if ("materialclasssearchap".equals(search.getKey())) {
      treeView = (TreeView) this.getControl("materialclasstree");
      rootNodeView = CACHE_MATERIALCLASS_TREE_ROOTNODE;
      standardId = CommonUtils.stringToLong(this.getModel().getValue("materialclassstandard"));
    } else {
      treeView = (TreeView) this.getControl("itemclassviewtree");
      rootNodeView = CACHE_ITEMCLASSVIEW_TREE_ROOTNODE;
      standardId = CommonUtils.stringToLong(this.getModel().getValue("itemclassstandard"));
    }
    // Besides the text and the tree, the root cache key and the standard id of the chosen side are
    // handed to ClassTreeUtils.searchFromLazyOrgTree; the cached root under that key holds only
    // the nodes loaded so far.
    ClassTreeSearchParam searchParam =
        new ClassTreeSearchParam(searchText, this.getView(), treeView, rootNodeView, standardId);
    ClassTreeUtils.searchFromLazyOrgTree(searchParam);
  }

  /**
   * 树节点勾选事件，勾选后根据包含下级物料分类选项自动勾选其下级物料分类。
   */
  @Override
  public void treeNodeCheck(TreeNodeCheckEvent evt) {
    TreeView treeView = (TreeView) evt.getSource();
    String treeKey = treeView.getKey();
    // The node id arrives as an object and is used as text, so ids carrying the _1 suffix pass
    // through unchanged.
    String nodeId = evt.getNodeId().toString();
    boolean isChecked = evt.getChecked();
    // Only the left tree cascades; the current ismaterialclasschild value decides whether lower
    // classes follow the tick.
    if ("materialclasstree".equals(treeKey)) {
      // 物料分类树勾选
      materialClassTreeNodeCheck(treeView, nodeId,
          (boolean) this.getModel().getValue("ismaterialclasschild"), isChecked);
    }
  }

  /**
   * 树节点展开
   */
  @Override
  public void queryTreeNodeChildren(TreeNodeEvent evt) {
    TreeView treeView = (TreeView) evt.getSource();
    String treeKey = treeView.getKey();
    String nodeId = evt.getNodeId().toString();
    switch (treeKey) {
      case "materialclasstree":
        // Expanding a left node queries its direct children by parent id; isCheckChildren is false
        // so the parent filter, not the long-number filter, is used, and any _1 suffix on the node
        // id is cut off there.
        Object defaultStandardId = this.getModel().getValue("materialclassstandard");
        // 根据标准ID查询物料分类数据
        treeView.addNodes(this.queryMaterialClassByStandardId(CommonUtils.stringToLong(defaultStandardId), nodeId, false));
        break;
      case "itemclassviewtree":
        // The same local is reused for the item-class standard; the node id goes through
        // CommonUtils.stringToLong because queryItemClassByStandardId filters on a numeric parent
        // id.
        defaultStandardId = this.getModel().getValue("itemclassstandard");
        // 根据标准查询商品分类数据
        treeView.addNodes(this.queryItemClassByStandardId(CommonUtils.stringToLong(defaultStandardId),
            CommonUtils.stringToLong(nodeId)));
        break;
      default:
        break;
    }
  }

  @Override
  public void click(EventObject evt) {
    Object src = evt.getSource();
    if (!(src instanceof Button)) {
      return;
    }
    String itemKey = ((Button) src).getKey();
    // Unticks every node the left tree state reports as selected, in one call.
    if ("btn_uncheckmaterialclass".equals(itemKey)) {
      // 取消勾选物料分类树
      TreeView materialClassTreeView = (TreeView) this.getControl("materialclasstree");
      List<String> selectedNodeIds = materialClassTreeView.getTreeState().getSelectedNodeId();
      materialClassTreeView.uncheckNodes(selectedNodeIds);
    } else if ("btn_uncheckitemclass".equals(itemKey)) {
      // 取消勾选商品分类树
      TreeView bizViewTree = (TreeView) this.getControl("itemclassviewtree");
      List<String> selectedNodeIds = bizViewTree.getTreeState().getSelectedNodeId();
      bizViewTree.uncheckNodes(selectedNodeIds);
    }
  }

  /**
   * 按钮点击前校验
   */
  @Override
  public void beforeClick(BeforeClickEvent evt) {
    Object src = evt.getSource();
    if (!(src instanceof Button)) {
      return;
    }
    String itemKey = ((Button) src).getKey();
    // isAddAble and isDeleteAble do the whole job, not just a check: when they return true they
    // have already updated the page caches and both trees, and only a false result cancels the
    // click.
    switch (itemKey) {
      // Level add puts every selected material class directly under the one selected right-tree
      // node.
      case "btn_leveladd":
        if (!isAddAble(false)) {
          evt.setCancel(true);
        }
        break;
      // Order add keeps the parent links the selected classes have among themselves in the left
      // tree and hangs only the topmost of them under the selected right-tree node.
      case "btn_orderadd":
        if (!isAddAble(true)) {
          evt.setCancel(true);
        }
        break;
      // Removal is allowed only for right-tree nodes whose id also appears among the left tree's
      // nodes; isDeleteAble applies the rule and updates the caches.
      case "btn_deletenode":
        // 移除节点
        if (!isDeleteAble()) {
          evt.setCancel(true);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 操作之前
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    AbstractOperate operate = (AbstractOperate) e.getSource();
    String operateKey = operate.getOperateKey();
    switch (operateKey) {
      case "save":
        IPageCache pageCache = this.getPageCache();
        // Each cache holds a JSON object keyed by node id, or nothing when no change of that kind
        // is pending.
        String deleteCache = pageCache.get("_deleteNode_");
        String updateCache = this.getPageCache().get("_updateNode_");
        String addCache = this.getPageCache().get("_addNode_");
        // The delete entry goes to the service as the stored JSON text (null when nothing was
        // deleted), while the add and update entries are re-encoded by
        // sortItemClassByTreeNodeLevel as level-ordered arrays so parents come before their
        // children.
        Map<String, Object> cacheMap = new HashMap<>(3);
        cacheMap.put("_deleteNode_", deleteCache);
        // 新修改的节点需要根据层级排序后传入后台服务
        cacheMap.put("_updateNode_", sortItemClassByTreeNodeLevel(updateCache));
        // 新增的节点需要根据层序排序后传入后台服务
        cacheMap.put("_addNode_", sortItemClassByTreeNodeLevel(addCache));

        OperateOption op = operate.getOption();
        // 缓存只能传递字符串类型参数，需要封装成单个字符串type上传到后台
        op.setVariableValue("_itemclass_option_params_", SerializationUtils.toJsonString(cacheMap));
        // Cleared before the save operation runs; afterDoOperation sets it again if the save fails.
        this.getModel().setValue("isdatachangedflag", Boolean.FALSE);
        break;

      default:
        break;
    }

  }

  /**
   * 关闭前
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    String updateCache = this.getPageCache().get("_updateNode_");
    String addCache = this.getPageCache().get("_addNode_");
    // convertNodeCacheMap returns null for a blank cache and for one that decodes to an empty map,
    // so a cache left as {} after its last entry was removed counts as no pending change.
    Map<String, Map<String, Object>> updateNodeMap = this.convertNodeCacheMap(updateCache);
    Map<String, Map<String, Object>> addNodeMap = this.convertNodeCacheMap(addCache);
    Map<String, Map<String, Object>> deleteNodeMap = this.convertNodeCacheMap(this.getPageCache().get("_deleteNode_"));
    // isdatachangedflag is set by adds, deletes and failed saves, and cleared before each save and
    // once the exit is confirmed.
    boolean isChange = (boolean) this.getModel().getValue("isdatachangedflag");
    // Prompts only when the changed flag is set and there is a pending add, update or delete.
    if (isChange && (updateNodeMap != null || addNodeMap != null || deleteNodeMap != null)) {
      // Closing is cancelled first; the close is retried from confirmCallBack only if the user
      // picks the exit button.
      e.setCancel(true);
      String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "ItemClassViewFormPlugin_0",
          "bd-gmc-formplugin", new Object[0]);
      ConfirmCallBackListener confirmCallBacks =
          new ConfirmCallBackListener("continue_close", this);
      // Custom captions keyed by result value: Cancel shows the back-to-edit text, Yes shows the
      // exit text that confirmCallBack acts on.
      Map<Integer, String> btnNameMaps = new HashMap<>(2);
      btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
          ResManager.loadKDString("返回编辑", "ItemClassViewFormPlugin_1", "bd-gmc-formplugin", new Object[0]));
      btnNameMaps.put(MessageBoxResult.Yes.getValue(),
          ResManager.loadKDString("直接退出", "ItemClassViewFormPlugin_2", "bd-gmc-formplugin", new Object[0]));
      MessageBoxOptions options = MessageBoxOptions.OKCancel;
      this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }
  }

  /**
   * 操作后
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    String key = e.getOperateKey();
    // Only the pending-change caches are cleared after a successful save; both root-node caches
    // stay, so the trees keep showing what was just saved, and the changed flag stays false from
    // beforeDoOperation.
    switch (key) {
      case "save":
        // A failed save keeps the pending changes, so closing still prompts.
        if (!e.getOperationResult().isSuccess()) {
          this.getModel().setValue("isdatachangedflag", Boolean.TRUE);
          break;
        }
        // 清除缓存
        this.getPageCache().remove("_addNode_");
        this.getPageCache().remove("_updateNode_");
        this.getPageCache().remove("_deleteNode_");
        break;
      default:
        break;
    }
  }

  /**
   * 关闭确认触发的回调事件
   *
   * @param evt
   */
  public void confirmCallBack(MessageBoxClosedEvent evt) {
    // The callback id is not checked, only the result; clearing the flag before invoking close
    // lets the repeated beforeClosed pass without asking again.
    if (evt.getResult() == MessageBoxResult.Yes) {
      this.getModel().setValue("isdatachangedflag", Boolean.FALSE);
      this.getView().invokeOperation("close");
    }
  }

  /**
   * 初始化树
   */
  private void loadClassViewTree() {
    // 初始化物料树
    Future<Boolean> leftTree = (Future<Boolean>) threadPool.submit(() -> {
      // Each task calls back into this plugin's view and model from a pool thread.
      initMaterialClassStandardViewTree();
      return true;
    });
    // 初始化商品分类树
    Future<Boolean> rightTree = (Future<Boolean>) threadPool.submit(() -> {
      initItemClassStandardViewTree();
      return true;
    });
    try {
      // 初始化物料树成功，才等待商品分类树初始化完成
      boolean isSussessLeft = leftTree.get();
      // The left task can only return true, so the right tree is awaited unless the left one
      // threw; that failure surfaces as ExecutionException, is logged, and the right load is then
      // not waited for.
      if (isSussessLeft) {
        rightTree.get();
      }
    } catch (InterruptedException e) {
      log.error("loadClassViewTree is error", e);
    } catch (ExecutionException e) {
      log.error("loadClassViewTree is error", e);
    }
  }

  /**
   * 初始化物料分类树
   */
  private void initMaterialClassStandardViewTree() {
    // 物料分类标准树
    TreeView treeView = (TreeView) this.getControl("materialclasstree");
    // 创建默认根节点
    TreeNode rootNode = this.getTreeRootNode(treeView);
    // 加载物料分类树
    Object defaultStandardId = this.getModel().getValue("materialclassstandard");
    // 根据标准ID获取一级物料分类
    List<TreeNode> nodeList =
        this.queryMaterialClassByStandardId(CommonUtils.stringToLong(defaultStandardId), "0", false);
    // queryMaterialClassByStandardId has just merged these rows into whatever root was cached
    // before and written that back; the fresh root built here overwrites that copy right after, so
    // the cache matches the rebuilt tree.
    for (TreeNode treeNode : nodeList) {
      rootNode.addChild(treeNode);
    }
    // 加入缓存
    this.updateRootNodeCache(CACHE_MATERIALCLASS_TREE_ROOTNODE, rootNode);
    // 将树加入树视图
    treeView.addNode(rootNode);
    // 选中根节点
    treeView.focusNode(rootNode);
    // 取消树所有勾选框
    treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
  }

  /**
   * 初始化商品分类树
   */
  private void initItemClassStandardViewTree() {
    // 商品分类视图树
    TreeView treeView = (TreeView) this.getControl("itemclassviewtree");
    // 创建默认根节点
    TreeNode rootNode = this.getTreeRootNode(treeView);
    // 加载商品分类视图树
    Object defaultStandardId = this.getModel().getValue("itemclassstandard");
    // 根据父节点获取一级商品分类
    List<TreeNode> nodeList = this.queryItemClassByStandardId(CommonUtils.stringToLong(defaultStandardId), 0);
    // As on the left, the fresh root replaces the copy the query merged into, and parent 0 selects
    // the top item classes of the standard.
    for (TreeNode treeNode : nodeList) {
      rootNode.addChild(treeNode);
    }
    // 加入缓存
    this.updateRootNodeCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE, rootNode);
    // 添加树视图
    treeView.addNode(rootNode);
    // 选中根节点
    treeView.focusNode(rootNode);
    // 取消树所有勾选框
    treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
  }

  /**
   * 清空树并创建默认的根节点。
   *
   * @param treeView 树控件
   * @return
   */
  private TreeNode getTreeRootNode(TreeView treeView) {
    // Every existing node is removed from the control before the new root is built, so both init
    // methods always rebuild their tree from scratch.
    treeView.deleteAllNodes();
    String name =
        ResManager.loadKDString("全部", "ItemClassViewFormPlugin_3", "bd-gmc-formplugin", new Object[0]);
    // 把根节点展开。
    TreeNode rootNode = new TreeNode("", "0", name);
    // The root has id 0 and a blank parent id; a row whose parent id is 0 finds this root in
    // ClassTreeUtils.getNode lookups, and getMaterialClassAllCheckNode treats the blank parent id
    // as the mark of the root.
    rootNode.setIsOpened(true);
    return rootNode;
  }

  /**
   * 更新根节点缓存
   *
   * @param rootNodeCache 根节点缓存key
   * @param rootNode 根节点
   */
  private void updateRootNodeCache(String rootNodeCache, TreeNode rootNode) {
    String rootNodeView = "";
    // Any key other than the item-class key falls back to the material-class key, so only the two
    // known cache entries are ever written.
    if (CACHE_ITEMCLASSVIEW_TREE_ROOTNODE.equals(rootNodeCache)) {
      rootNodeView = CACHE_ITEMCLASSVIEW_TREE_ROOTNODE;
    } else {
      rootNodeView = CACHE_MATERIALCLASS_TREE_ROOTNODE;
    }
    // A null root removes the cache entry; getRootNodeFromCache then returns null, which the add
    // and delete paths read as an empty right tree.
    if (rootNode == null) {
      this.getPageCache().remove(rootNodeView);
    } else {
      this.getPageCache().put(rootNodeView, SerializationUtils.toJsonString(rootNode));
    }
  }

  /**
   * 设置分类标准下拉框
   *
   * @param comboControlKey 下拉框字段
   * @param formId 分类基础资料表单ID
   */
  private void setClassStandardComboEdit(String comboControlKey, String formId) {
    long orgId = RequestContext.get().getOrgId();
    QFilter enableFilter = F7Utils.getEnableFilter();
    // With no organisation in the request context nothing is loaded, so the combo keeps its items
    // and no standard is set.
    if (orgId > 0) {
      // 查询数据权限
      QFilter authorizedFilter = BaseDataServiceHelper.getBaseDataFilter(formId, orgId);
      // 商品分类标准按适用范围过滤
      if ("bd_goodsclassstandard".equals(formId)) {
        // Goods-class standards are further limited to those whose scope field contains the
        // character 0.
        enableFilter = enableFilter.and(new QFilter("scope", "like", "%0%"));
      }
      // 有数据权限过滤条件时一并加入
      QFilter[] qfilers = (authorizedFilter == null ? new QFilter[] {enableFilter}
          : new QFilter[] {enableFilter, authorizedFilter});
      // 查询结果
      DynamicObject[] dynObjs = BusinessDataServiceHelper.load(formId,
          String.join(",", "id", "number", "name", "ispreset"),
          qfilers);
      // When nothing is loaded the method returns before touching the combo, leaving the model
      // value unset.
      if (CommonUtils.isNull(dynObjs)) {
        return;
      }
      // 默认标准
      String defaultStandardId = this.getDefaultStandardId(dynObjs, formId);
      List<ComboItem> comboItems = new ArrayList<>(dynObjs.length);
      // 最新下拉项
      for (DynamicObject dynObj : dynObjs) {
        ComboItem item = new ComboItem();
        item.setValue(dynObj.getString("id"));
        item.setCaption(new LocaleString(dynObj.getString("name")));
        comboItems.add(item);
      }
      // 加载分类标准下拉
      ComboEdit comboEdit = this.getView().getControl(comboControlKey);
      comboEdit.setComboItems(comboItems);
      if (CommonUtils.isNull(defaultStandardId)) {
        // With no preset record and no value from the parent page, the first loaded record becomes
        // the default.
        defaultStandardId = (String) comboItems.get(0).getValue();
      }
      this.getModel().setValue(comboControlKey, defaultStandardId);
    }
  }

  /**
   * 获取默认标准
   *
   * @param dynObjs 基础资料
   * @param formId 基础资料标识
   * @return
   */
  private String getDefaultStandardId(DynamicObject[] dynObjs, String formId) {
    String defaultStandardId = "";
    // 获取默认预置
    for (DynamicObject dynObj : dynObjs) {
      // The first record flagged ispreset wins; later preset records are ignored.
      if (dynObj.getBoolean("ispreset")) {
        defaultStandardId = dynObj.getString("id");
        break;
      }
    }
    // 如果是从商品分类界面打开操作，则获取商品分类界面选择的标准
    if ("bd_goodsclassstandard".equals(formId)) {
      // Only goods-class standards look at the parent page; its page-cache entry standard, when
      // not blank, replaces the preset default even if it is not among the loaded records.
      // Example: the presets give B and the parent cache holds C, so the result is C.
      IFormView parentView =
          this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
      if (parentView != null) {
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String standard = pageCache.get("standard");
        if (StringUtils.isNotBlank(standard)) {
          defaultStandardId = standard;
        }
      }
    }
    return defaultStandardId;
  }

  /**
   *
   * @Desc 根据物料分类标准ID查询物料分类
   *
   * @param standardId
   * @param parentId
   * @param isCheckChildren
   *
   * @return
   */
  private List<TreeNode> queryMaterialClassByStandardId(long standardId, String parentId,
      boolean isCheckChildren) {
    List<TreeNode> nodeList = new ArrayList<>(30);
    long orgId = RequestContext.get().getOrgId();
    // Without an organisation no query runs and an empty list is returned, so the expanded node
    // shows no children.
    if (orgId == 0) {
      return nodeList;
    }
    String selectFields = String.join(",", "id", "longnumber", "parent", "name", "isleaf");
    QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
    filter = filter.and(new QFilter("standard", "=", standardId));
    Set<Long> creatOrgIdSet = new HashSet<>(1);
    creatOrgIdSet.add(orgId);
    // 集团内共享的物料分类
    Set<Long> groupOrgIdSet = GroupStandardUtils.getGroupOrgId("bd_material", creatOrgIdSet);
    // Only classes created by organisations in the set GroupStandardUtils returns for bd_material
    // and the current organisation are shown.
    filter = filter.and(new QFilter("createorg", "in", groupOrgIdSet));
    // 树的最顶层
    TreeNode rootNode = this.getRootNodeFromCache(CACHE_MATERIALCLASS_TREE_ROOTNODE);
    // The parent filter decides the scope: direct children for a plain expand, all descendants by
    // long number for a cascade, or the whole standard for a cascade from the root.
    QFilter parentFilter = this.getMaterialClassParentFilter(rootNode, parentId, isCheckChildren);
    if (parentFilter != null) {
      // 根据父节点查询下级物料分类
      filter = filter.and(parentFilter);
    }
    String sortFields = String.join(",", "level", "number", "longnumber");
    DynamicObjectCollection materialClassDynObjColl = QueryServiceHelper
        .query("bd_materialgroup", selectFields, filter.toArray(), sortFields);
    // The join matches material class ids referenced by any mdr_item_class row through
    // materialclassid; with no limit (-1) every such id is fetched, with no standard or
    // organisation filter.
    QFilter itemClassFilter = QFilter.join("id",
        String.join(".", "mdr_item_class", "materialclassid"));
    List<Object> materialClassIdList = QueryServiceHelper.queryPrimaryKeys("bd_materialgroup",
        itemClassFilter.toArray(), null, -1);
    // 遍历查询结果，将我们需要的数据提取出来。
    for (DynamicObject materialClassDynObj : materialClassDynObjColl) {
      String nodeId = materialClassDynObj.getString("id");
      String longNumber = materialClassDynObj.getString("longnumber");
      String curParentId = materialClassDynObj.getString("parent");
      String name = materialClassDynObj.getString("name");
      // A class already referenced by an item class gets the added caption and the id suffix _1;
      // isAddAble rejects ids containing _, so such classes cannot be added again. Example: id 100
      // becomes node 100_1.
      if (materialClassIdList.contains(materialClassDynObj.get("id"))) {
        name = String.format(ResManager.loadKDString("%s(已添加)", "ItemClassViewFormPlugin_11", "bd-gmc-formplugin", new Object[0]), name);
        nodeId = nodeId + "_1";
      }
      // The parent id gets the same suffix when the parent class is referenced, so a child of 100
      // points at node 100_1 and still finds its parent in the tree.
      if (materialClassIdList.contains(Long.parseLong(curParentId))) {
        curParentId = curParentId + "_1";
      }
      // 封装树节点
      TreeNode node = new TreeNode(curParentId, nodeId, name);
      node.setLongNumber(longNumber);
      // 不是叶子节点，先初始化下一级的集合
      if (!materialClassDynObj.getBoolean("isleaf")) {
        // Non-leaf nodes get an empty child list so the tree shows an expander and asks
        // queryTreeNodeChildren for them later.
        node.setChildren(new ArrayList<>());
      }
      // 加入到集合中
      nodeList.add(node);
      // Every row is returned for the view, but only nodes the cached root does not hold yet are
      // merged into it; with no cached root nothing is merged.
      if (rootNode == null || ClassTreeUtils.getNode(rootNode, nodeId) != null) {
        continue;
      }
      // 获取父节点，只有加入父节点中，该节点才有效
      TreeNode parentNode = ClassTreeUtils.getNode(rootNode, curParentId);
      // When the parent is not in the cached tree, the node is attached straight to the root
      // rather than dropped.
      if (parentNode == null) {
        // 如果父节点在缓存为空,将此节点作为下一级节点
        rootNode.addChild(node);
      } else {
        // 如果缓存中已存在父级节点，则将此节点加入父节点
        parentNode.addChild(node);
      }
    }
    // The merged root is written back so the next event sees the newly loaded nodes.
    if (rootNode != null) {
      // 更新根节点到缓存文件中
      this.updateRootNodeCache(CACHE_MATERIALCLASS_TREE_ROOTNODE, rootNode);
    }
    // 返回数据。
    return nodeList;
  }

  /**
   * 获取物料分类父节点过滤条件
   *
   * @param rootNode 根节点
   * @param parentId 父节点标识
   * @param isCheckChildren 包含下级物料分类
   * @return
   */
  private QFilter getMaterialClassParentFilter(TreeNode rootNode, String parentId, boolean isCheckChildren) {
    String longnumber="";
    // A long number is only looked up for cascades, and only when the node is already in the
    // cached tree.
    if (isCheckChildren && rootNode != null) {
      // 包含下级物料分类查询，需要使用父节点的长编码进行查询
      TreeNode curNode = ClassTreeUtils.getNode(rootNode, parentId);
      if(curNode!=null) {
        longnumber = curNode.getLongNumber();
      }
    }
    QFilter parentFilter = null;
    // A blank long number means either a plain expand or a cascade from a node without one, such
    // as the root 0. Example for the else branch: long number 01!02 gives the pattern 01!02!%,
    // which matches every class below it at any depth but not the class itself.
    if (StringUtils.isBlank(longnumber)) {
      // 代表是点击展开树节点进行查询
      if (!isCheckChildren) {
        // The split strips the suffix added for referenced classes, so node 100_1 queries children
        // with parent 100.
        parentFilter = new QFilter("parent", "=", Long.parseLong(parentId.split("_")[0]));
      } else {
        // 物料分类树第一层节点设置为已展开
        this.getPageCache().put(CACHE_MATERIALCLASS_TREE_ROOTNODE_CHECKED, "");
      }
    } else {
      // 代表是包含下级物料分类复选框
      parentFilter = new QFilter("longnumber", "like", longnumber + "!" + "%");
    }
    // null comes back for a cascade without a long number, so the caller queries every enabled
    // class of the standard in its organisation scope; the marker written above records that the
    // whole standard was loaded.
    return parentFilter;
  }

  /**
   * @Desc 根据商品分类标准ID、父id查询商品分类
   *
   * @param standardId
   * @param parentId
   * @return
   */
  private List<TreeNode> queryItemClassByStandardId(long standardId, long parentId) {
    QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
    filter = filter.and(new QFilter("standard", "=", standardId));
    filter = filter.and(new QFilter("parent", "=", parentId));
    String selectFields = String.join(",", "id", "longnumber", "parent", "name", "isleaf");
    String sortFields = String.join(",", "level", "number", "longnumber");
    DynamicObjectCollection itemClassDynObjColl = QueryServiceHelper
        .query("mdr_item_class", selectFields, filter.toArray(), sortFields);
    int count = itemClassDynObjColl.size();
    // The cached root is read once, merged with the new rows and written back; unlike the
    // material-class query, this one has no organisation filter.
    TreeNode rootNode = this.getRootNodeFromCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE);
    List<TreeNode> nodeList = new ArrayList<>(count);
    // 遍历查询结果，将我们需要的数据提取出来。
    for (DynamicObject itemClassDynObj : itemClassDynObjColl) {
      String nodeId = itemClassDynObj.getString("id");
      String curParentId = itemClassDynObj.getString("parent");
      String longNumber = itemClassDynObj.getString("longnumber");
      // 构造节点
      TreeNode node = new TreeNode(curParentId, nodeId, itemClassDynObj.getString("name"));
      node.setLongNumber(longNumber);
      // 不是叶子节点，先初始化下一级的集合
      if (!itemClassDynObj.getBoolean("isleaf")) {
        node.setChildren(new ArrayList<>());
      }
      // 加入到集合中
      nodeList.add(node);
      // Same cache merge as in queryMaterialClassByStandardId.
      if (rootNode == null || ClassTreeUtils.getNode(rootNode, nodeId) != null) {
        continue;
      }
      // 获取父节点，只有加入父节点中，该节点才有效
      TreeNode parentNode = ClassTreeUtils.getNode(rootNode, curParentId);
      if (parentNode == null) {
        // 如果父节点在缓存为空,将此节点作为下一级节点
        rootNode.addChild(node);
      } else {
        // 如果缓存中已存在父级节点，则将此节点加入父节点
        parentNode.addChild(node);
      }
    }
    if (rootNode != null) {
      // 更新根节点到缓存文件中
      this.updateRootNodeCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE, rootNode);
    }
    // 返回结果。
    return nodeList;
  }

  /**
   * 物料分类树勾选
   *
   * @param treeView 树
   * @param nodeId 当前节点标识
   * @param isCheckChildren 是否包含下级
   * @param isChecked 勾选状态
   */
  private void materialClassTreeNodeCheck(TreeView treeView, String nodeId, boolean isCheckChildren,
      boolean isChecked) {
    // 不包含下级，则不加载下级数据
    if (!isCheckChildren) {
      // With cascading off the method returns without loading or ticking any lower class.
      return;
    }
    // 树的最顶层
    TreeNode rootNode = this.getRootNodeFromCache(CACHE_MATERIALCLASS_TREE_ROOTNODE);
    // Ticking may need a database query to find lower classes not yet loaded, while unticking
    // works only from the cached tree.
    if (isChecked) {
      List<TreeNode> allChildren = this.getMaterialClassAllCheckNode(treeView, rootNode, nodeId);
      // 勾选子
      treeView.checkNodes(allChildren);
    } else {
      // 通过树的ID获取节点
      TreeNode nodeCache = ClassTreeUtils.getNode(rootNode, nodeId);
      // A node missing from the cache has no known children, so nothing is unticked.
      if (nodeCache == null) {
        return;
      }
      List<TreeNode> allChildren = new ArrayList<>();
      findAllChildren(nodeCache, allChildren, null);
      // 所有取消勾选的节点,包含自己
      List<String> nodes = new ArrayList<>(allChildren.size() + 1);
      // The node itself is unticked together with all its cached descendants in one call.
      nodes.add(nodeId);
      for (TreeNode node : allChildren) {
        nodes.add(node.getId());
      }
      // 批量取消勾选
      treeView.uncheckNodes(nodes);
    }
  }

  /**
   * 获取物料分类子节点
   *
   * @param treeView 树控件
   * @param rootNode 根节点
   * @param nodeId 父标识
   * @return
   */
  private List<TreeNode> getMaterialClassAllCheckNode(TreeView treeView, TreeNode rootNode, String nodeId) {
    // isOpened ends up true only when the node's lower classes are taken to be in the cache
    // already, letting the query below be skipped.
    boolean isOpened = false;
    // 通过节点id获取节点
    TreeNode nodeCache = ClassTreeUtils.getNode(rootNode, nodeId);
    // 先从下级中，查询出该节点所有的下级。
    List<TreeNode> allChildren = new ArrayList<>(30);
    if (nodeCache != null) {
      this.findAllChildren(nodeCache, allChildren, null);
      // 判断物料树第一层是否展开
      if (nodeCache.getIsOpened()) {
        if (StringUtils.isBlank(nodeCache.getParentid())) {
          if (this.getPageCache().get(CACHE_MATERIALCLASS_TREE_ROOTNODE_CHECKED) != null) {
            isOpened = true;
          }
        } else {
          isOpened = true;
        }
      } else {
        // The opened flag is saved before the query because queryMaterialClassByStandardId reads
        // the root from the cache again and writes its own copy back, which would drop a change
        // made only to this copy.
        nodeCache.setIsOpened(true);
        // 更新根节点到缓存文件中
        this.updateRootNodeCache(CACHE_MATERIALCLASS_TREE_ROOTNODE, rootNode);
      }
    }
    // 没有展开的，需要查询其包含的下级物料分类后，把这些物料分类加入树。
    if (!isOpened) {
      // The switch is read again for the query: when on, the long-number or whole-standard filter
      // applies; when off, as can happen when isDeleteAble calls this, the query falls back to
      // direct children.
      Object materialStandardId = this.getModel().getValue("materialclassstandard");
      boolean isCheckChildren = (boolean) this.getModel().getValue("ismaterialclasschild");
      // 根据父结点查询物料分类
      List<TreeNode> nodeList = queryMaterialClassByStandardId(
          CommonUtils.stringToLong(materialStandardId), nodeId, isCheckChildren);
      // New rows go into the view and into the result, so the caller can tick or compare them at
      // once.
      treeView.addNodes(nodeList);
      // 加入到所有的下级列表中。
      allChildren.addAll(nodeList);
    }
    return allChildren;
  }

  /**
   * 递归方式查询所有子节点
   *
   * @param treeNode 要查询的父节点
   * @param allChildren 所有子节点
   * @param allDeleteNodeIds 所有要删除的ID
   */
  private void findAllChildren(TreeNode treeNode, List<TreeNode> allChildren,
      List<String> allDeleteNodeIds) {
    // Depth-first, each node before its own children; a node whose child list is null or empty
    // ends the branch.
    List<TreeNode> children = treeNode.getChildren();
    if (CommonUtils.isNull(children)) {
      return;
    }
    for (TreeNode node : children) {
      allChildren.add(node);
      // The id list is filled only when a caller passes one, as isDeleteAble does.
      if (allDeleteNodeIds != null) {
        allDeleteNodeIds.add(node.getId());
      }
      // 递归查找是否有下级
      this.findAllChildren(node, allChildren, allDeleteNodeIds);
    }
  }

  /**
   * 根据缓存key获取根节点
   *
   * @param rootNodeCacheKey 根节点缓存key
   * @return
   */
  private TreeNode getRootNodeFromCache(String rootNodeCacheKey) {
    // Each call decodes a new object from JSON, so changes to it are lost unless written back with
    // updateRootNodeCache.
    String rootNodeCache = this.getPageCache().get(rootNodeCacheKey);
    TreeNode rootNode = null;
    if (StringUtils.isNotBlank(rootNodeCache)) {
      rootNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
    }
    return rootNode;
  }

  /**
   * 是否允许添加
   *
   * @param isAddByOrder 是否按顺序
   * @return
   */
  private boolean isAddAble(boolean isAddByOrder) {
    // 校验左树选择合法性
    TreeView materialClassTree = (TreeView) this.getControl("materialclasstree");
    // 通过聚焦节点选
    Map<String, Object> focusMaterialClassNodeMap = materialClassTree.getTreeState().getFocusNode();
    List<String> materialClassNodeIdList = materialClassTree.getTreeState().getSelectedNodeId();
    List<Map<String, Object>> materialClassNodeMapList = new ArrayList<>();
    // With nothing ticked on the left, the focused node is used instead; with neither, adding is
    // refused.
    if (CommonUtils.isNull(materialClassNodeIdList)) {
      if (focusMaterialClassNodeMap == null) {
        this.getView().showTipNotification(ResManager.loadKDString("请从左树选择要添加的物料分类。", "ItemClassViewFormPlugin_5", "bd-gmc-formplugin", new Object[0]));
        return false;
      }
      // Example: nothing ticked and node 101 focused gives the id list [101] and one node map, as
      // if 101 had been ticked.
      String nodeId = focusMaterialClassNodeMap.get("id").toString();
      // 未勾选时以聚焦节点作为选中节点
      materialClassNodeIdList = new ArrayList<>(1);
      materialClassNodeIdList.add(nodeId);
      materialClassNodeMapList.add(focusMaterialClassNodeMap);
    } else {
      materialClassNodeMapList.addAll(materialClassTree.getTreeState().getSelectedNodes());
    }

    // 获取商品分类视图树根节点缓存
    String itemClassRootNodeCache = this.getPageCache().get(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE);
    // A non-empty root cache means the right tree already has content, which decides below whether
    // a right-tree parent is required.
    boolean isHasRootNode = false;
    TreeNode itemClassRootNode = null;
    if (StringUtils.isNotEmpty(itemClassRootNodeCache)) {
      isHasRootNode = true;
      itemClassRootNode =
          (TreeNode) SerializationUtils.fromJsonString(itemClassRootNodeCache, TreeNode.class);
    }

    // 校验右树选择合法性
    TreeView itemClassTree = (TreeView) this.getControl("itemclassviewtree");
    String itemClassNodeParentId = "";
    // 选中的节点ID
    List<String> itemClassNodeIdList = itemClassTree.getTreeState().getSelectedNodeId();
    // An empty right tree needs no parent; the parent id stays blank and the first added class
    // becomes the new root in addNodeToViewTree.
    if (CommonUtils.isNull(itemClassNodeIdList)) {
      if (isHasRootNode) {
        this.getView().showTipNotification(ResManager.loadKDString("请从右树选择一个商品分类作为上级。", "ItemClassViewFormPlugin_6", "bd-gmc-formplugin", new Object[0]));
        return false;
      }
    } else {
      // Exactly one right-tree node may be chosen as parent; with three selected the tip shows the
      // count 3.
      int selectedCount = itemClassNodeIdList.size();
      if (selectedCount > 1) {
        this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("请从右树选择一个商品分类作为上级，当前已选数量：{0}", "ItemClassViewFormPlugin_7", "bd-gmc-formplugin", new Object[0]),selectedCount));
        return false;
      }
      itemClassNodeParentId = itemClassNodeIdList.get(0);
    }
    // 已添加过的物料分类节点不可再重复添加
    boolean isCanAdd = true;
    for (String nodeId : materialClassNodeIdList) {
      // Ids with "_" mark material classes already used by an item class (see
      // queryMaterialClassByStandardId).
      if (nodeId.split("_").length > 1) {
        isCanAdd = false;
        break;
      }
    }
    if (!isCanAdd) {
      this.getView().showTipNotification(ResManager.loadKDString("请从左树重新选择要添加的物料分类，已添加过的物料分类不能再添加。", "ItemClassViewFormPlugin_8", "bd-gmc-formplugin", new Object[0]));
      return false;
    }
    // 存储左树选中的节点id与对应的上级父节点id
    Map<String, String> leftTreeNodeParentMap = new HashMap<>();
    // leftTreeNodeParentMap is filled here with the new parent of every selected class, and
    // updateAddNodeCache then stages and draws the change.
    this.replaceFirstNodeParent(itemClassRootNode, materialClassNodeMapList, leftTreeNodeParentMap,
        itemClassNodeParentId, isAddByOrder);
    // 更新添加缓存
    this.updateAddNodeCache(materialClassNodeIdList, leftTreeNodeParentMap, itemClassNodeParentId);
    return true;
  }

  /**
   * 更新添加缓存
   *
   * @param selectedList 选中的列表
   * @param leftTreeNodeParentMap 第一层的父节点
   * @param itemClassNodeParentId 商品分类视图树选中的父节点
   */
  private void updateAddNodeCache(List<String> selectedList, Map<String, String> leftTreeNodeParentMap, String itemClassNodeParentId) {
    /*
     * 1.更新“删除缓存”中的节点，即本次先删除节点再添加节点。
     * 2.把左侧树选中的节点父级关系与“添加缓存”比较，如果相同则不需要重复添加。
     */
    // 本次操作被认定为添加的节点
    List<String> addNodeList = new ArrayList<>(selectedList.size());
    for (String nodeId : selectedList) {
      // 左树当前id对应的父级id
      String newParentId = leftTreeNodeParentMap.get(nodeId);
      // 父级为自身则不需要添加
      if (newParentId.equals(nodeId)) {
        // A class whose new parent is itself, as when the same id is selected on both trees for a
        // level add, is dropped from the map and is not added.
        leftTreeNodeParentMap.remove(nodeId);
      } else {
        addNodeList.add(nodeId);
      }
    }
    // 判断添加的节点是否已存在于刚刚删除
    List<String> addToViewNodeList = new ArrayList<>();
    // Classes deleted earlier in this session are taken back from the delete cache first, becoming
    // updates or cancelling out, and are collected for redrawing.
    this.removeDeletedNodeFromCache(addNodeList, addToViewNodeList, leftTreeNodeParentMap);

    // 判断添加的节点是否已存在于添加缓存中
    this.removeAddedNodeFromCache(addNodeList, leftTreeNodeParentMap);
    // 更新添加缓存
    TreeView materialClassTreeView = (TreeView) this.getControl("materialclasstree");
    // The add entries are built from the left tree's current selection, so only classes still in
    // addNodeList and ticked there get an entry.
    if (!addNodeList.isEmpty()) {
      // 物料分类树选择节点
      List<Map<String, Object>> selectedNodes = materialClassTreeView.getTreeState().getSelectedNodes();
      Map<String, Map<String, Object>> curAddCacheMap = new HashMap<>(addNodeList.size());
      // map:parentid、text、standard、number
      Object standardId = this.getModel().getValue("itemclassstandard");
      // 获取根节点
      TreeNode rootNode = this.getRootNodeFromCache(CACHE_MATERIALCLASS_TREE_ROOTNODE);
      // 组装节点及父节点
      for (Map<String, Object> nodeMap : selectedNodes) {
        String nodeId = String.valueOf(nodeMap.get("id"));
        if (addNodeList.contains(nodeId)) {
          String newParentId = leftTreeNodeParentMap.get(nodeId);
          Map<String, Object> dataMap = new HashMap<>();
          dataMap.put("parentid", newParentId);
          dataMap.put("text", String.valueOf(nodeMap.get("text")));
          dataMap.put("standard", standardId);
          // The number comes from the cached left tree; a class not found there gets no number.
          // Example: long number 01!0102 yields number 0102.
          TreeNode treeNode = ClassTreeUtils.getNode(rootNode, nodeId);
          if (treeNode != null) {
            String[] longNumerStrs = treeNode.getLongNumber().split("!");
            // 长编码最后一段为编码
            dataMap.put("number", longNumerStrs[longNumerStrs.length - 1]);
          }
          curAddCacheMap.put(nodeId, dataMap);
        }
      }
      // Pending adds from earlier clicks are kept and merged with this click's entries.
      String addCache = this.getPageCache().get("_addNode_");
      Map<String, Map<String, Object>> addCacheMap = null;
      if (StringUtils.isNotBlank(addCache)) {
        addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
      }
      if (addCacheMap == null) {
        addCacheMap = curAddCacheMap;
      } else {
        // putAll replaces an older pending add for the same id, so the latest parent wins.
        addCacheMap.putAll(curAddCacheMap);
      }
      this.getPageCache().put("_addNode_", SerializationUtils.toJsonString(addCacheMap));
    }
    // 新增需要加入的节点
    addToViewNodeList.addAll(addNodeList);
    // 试图添加、更新树节点
    this.addNodeToViewTree(materialClassTreeView, selectedList, leftTreeNodeParentMap, itemClassNodeParentId, addToViewNodeList);
  }

  /**
   * 添加节点到树中
   *
   * @param materialClassTreeView 物料分类树
   * @param selectedList 可以新增的列表
   * @param leftTreeNodeParentMap 左树id与其父节点的对应关系
   * @param bizViewParentId 商品分类视图树要新增的父id
   * @param addToViewNodeList 新添加的节点
   */
  private void addNodeToViewTree(TreeView materialClassTreeView, List<String> selectedList,
      Map<String, String> leftTreeNodeParentMap, String bizViewParentId, List<String> addToViewNodeList) {
    // 商品分类视图树
    TreeView bizViewTree = (TreeView) this.getControl("itemclassviewtree");
    // 缓存里的树节点
    String bizViewRootNodeCache = this.getPageCache().get(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE);
    TreeNode bizViewRootNode = null;
    if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
      bizViewRootNode = (TreeNode) SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
    }
    // The view is only rebuilt when something was added or taken back from the delete cache; in
    // every case the right tree is then expanded at and focused on the chosen parent.
    if (!CommonUtils.isNull(addToViewNodeList)) {
      // 构建节点
      List<Map<String, Object>> selectedMaterialClassNodes = materialClassTreeView.getTreeState().getSelectedNodes();
      int count = selectedMaterialClassNodes.size();
      Map<String, TreeNode> addedNodeMap = new HashMap<>(count);
      // 上下级节点未改动的不新增、不删除
      List<String> deletedNodeIds = new ArrayList<>(count);
      // deleteOldTreeNode fills deletedNodeIds with every class that must be placed or moved, and
      // the overload below draws exactly those ids.
      this.deleteOldTreeNode(bizViewTree, bizViewRootNode, leftTreeNodeParentMap, bizViewParentId, addedNodeMap, deletedNodeIds);
      this.addNodeToViewTree(bizViewTree, bizViewRootNode, leftTreeNodeParentMap, selectedMaterialClassNodes, addedNodeMap, deletedNodeIds);
    }
    // 聚焦、定位于（预期“新”）父节点。
    bizViewTree.expand(bizViewParentId);
    // A bare node carrying only the id is enough for focusing.
    bizViewTree.focusNode(new TreeNode("", bizViewParentId, ""));
    // 取消左树勾选、定位。
    materialClassTreeView.uncheckNodes(selectedList);
    // Multi-select on the left tree is enabled once the right tree has content;
    // changeMaterialClassTreeMulti turns it off again when the right tree's root is removed.
    materialClassTreeView.setMulti(true);
  }

  /**
   * 删除原树节点
   *
   * @param bizViewTree 商品分类视图树控件
   * @param bizViewRootNode 商品分类视图树根节点
   * @param leftTreeNodeParentMap 物料分类树节点id对应的父级id
   * @param bizViewParentId 商品分类视图树父节点id
   * @param addedNodeMap 所有新加的节点
   * @param deletedNodeIds 要删除的节点
   */
  private void deleteOldTreeNode(TreeView bizViewTree, TreeNode bizViewRootNode,
      Map<String, String> leftTreeNodeParentMap, String bizViewParentId,
      Map<String, TreeNode> addedNodeMap, List<String> deletedNodeIds) {
    // 遍历即将新增的节点，获取老的节点
    for (Entry<String, String> entry : leftTreeNodeParentMap.entrySet()) {
      //即将新加的节点ID
      String nodeId = entry.getKey();
      // The chosen right-tree parent is never moved under itself.
      if (bizViewParentId.equals(nodeId)) {
        continue;
      }
      TreeNode node = ClassTreeUtils.getNode(bizViewRootNode, nodeId);
      // null is stored for classes not yet in the right tree, so the drawing step knows to create
      // them.
      addedNodeMap.put(nodeId, node);
      // A class already under the same parent is left alone. Example: 101 under 200 with new
      // parent 200 is skipped; under 300 it is removed and later redrawn under 200; absent, it is
      // listed and created.
      if (node != null) {
        // 获取新的父级父id
        String newParentId = entry.getValue();
        // 获取老的父级id
        String oldParentId = node.getParentid();
        // 如果没有改变上级ID则不需要删除
        if (newParentId.equals(oldParentId)) {
          continue;
        }
      }
      // 要删除的节点
      deletedNodeIds.add(nodeId);
    }
    // 批量删除原有存在的树节点。
    bizViewTree.deleteNodes(deletedNodeIds);
  }

  /**
   * 将节点加入商品分类视图树。
   *
   * @param bizViewTree 商品分类视图树控件
   * @param bizViewRootNode 商品分类视图树根节点
   * @param leftTreeNodeParentMap 物料分类树节点id对应的父级id
   * @param selectedMaterialClassNodes 物料分类树选中节点
   * @param addedNodeMap 已存在于视图树中的节点
   * @param deletedNodeIds 删除节点
   */
  private void addNodeToViewTree(TreeView bizViewTree, TreeNode bizViewRootNode,
      Map<String, String> leftTreeNodeParentMap, List<Map<String, Object>> selectedMaterialClassNodes,
      Map<String, TreeNode> addedNodeMap, List<String> deletedNodeIds) {
    // Loops the left tree's selection in its own order, so a parent must come before its children
    // for the lookup among newly placed nodes to find it.
    boolean isDataChanged = false;
    int addCount = selectedMaterialClassNodes.size();
    Map<String, TreeNode> newNodeMap = new HashMap<>(addCount);
    for (Map<String, Object> nodeMap : selectedMaterialClassNodes) {
      String nodeId = String.valueOf(nodeMap.get("id"));
      // 除去不需要新增的节点
      if (!deletedNodeIds.contains(nodeId)) {
        // Only ids that deleteOldTreeNode listed are drawn.
        continue;
      }
      // 节点名称
      String name = String.valueOf(nodeMap.get("text"));
      // 节点新老父id
      TreeNode node = addedNodeMap.get(nodeId);
      String newParentId = leftTreeNodeParentMap.get(nodeId);
      // A node already in the right tree is detached from its old parent and reused with the new
      // parent id, keeping its own children.
      if (node == null) {
        // 之前不存在的节点
        node = new TreeNode(newParentId, nodeId, name);
      } else {
        // 之前存在的节点父id
        String oldParentId = node.getParentid();
        if (bizViewRootNode != null) {
          // 删除老父级的下级
          bizViewRootNode.deleteChildNode(node.getId());
        }
        // 获取树结构旧的父内容，因为有可能同步删除了。
        TreeNode oldParentNode = ClassTreeUtils.getNode(bizViewRootNode, oldParentId);
        // An old parent left without children loses its child list and is redrawn so the control
        // stops showing an expander for it.
        if (oldParentNode != null && CommonUtils.isNull(oldParentNode.getChildren())) {
          // 更改待删除
          oldParentNode.setChildren(null);
          // 更新到树
          bizViewTree.updateNode(oldParentNode);
        }
        node.setParentid(newParentId);
      }
      // Closed, so the placed node shows collapsed.
      node.setIsOpened(false);
      newNodeMap.put(nodeId, node);
      // 获取上级父节点
      TreeNode bizViewParentNode = newNodeMap.get(newParentId);
      // Parents placed earlier in this loop are looked up first, then the cached tree.
      if (bizViewParentNode == null) {
        bizViewParentNode = ClassTreeUtils.getNode(bizViewRootNode, newParentId);
      }
      // 根结点为空则作为根节点，父节点为空则加入根节点
      if (bizViewRootNode == null) {
        // 作为根节点
        bizViewRootNode = node;
      } else if (bizViewParentNode == null) {
        // 加入根节点
        bizViewRootNode.addChild(node);
      } else {
        // Example for the branches above: two classes level-added to an empty right tree make the
        // first one the root and the second a child of it, since the second's blank parent is not
        // found.
        bizViewParentNode.addChild(node);
      }
      // 加入到视图树
      bizViewTree.addNode(node);
      isDataChanged = true;
    }
    // The root cache and the changed flag are only touched when at least one node was drawn.
    if (isDataChanged) {
      // 更新根节点到缓存文件
      this.updateRootNodeCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE, bizViewRootNode);
      this.getModel().setValue("isdatachangedflag", Boolean.TRUE);
    }
  }

  /**
   * @Desc 判断添加的数据是否是之前删除过的
   *
   * @param addNodeList
   * @param addToViewNodeList
   * @param leftTreeNodeParentMap
   */
  private void removeDeletedNodeFromCache(List<String> addNodeList, List<String> addToViewNodeList,
                                          Map<String, String> leftTreeNodeParentMap) {
    // Nothing to match when no add is pending or the delete cache is blank or empty.
    if (addNodeList.isEmpty()) {
      return;
    }
    String deleteCache = this.getPageCache().get("_deleteNode_");
    if (StringUtils.isBlank(deleteCache)) {
      return;
    }
    Map<String, Map<String, Object>> nodeMap =
        (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(deleteCache, Map.class);
    if (nodeMap == null || nodeMap.isEmpty()) {
      return;
    }
    Map<String, Map<String, Object>> curUpdateCacheMap = new HashMap<>(addNodeList.size());
    Iterator<Entry<String, Map<String, Object>>> it = nodeMap.entrySet().iterator();
    // 循环判断哪些节点是已经存在于删除缓存中的，如果有则需要从删除缓存中删除节点并且添加到更新缓存中
    while (!addNodeList.isEmpty() && it.hasNext()) {
      // The loop stops as soon as every add has been matched.
      Entry<String, Map<String, Object>> entry = it.next();
      String nodeId = entry.getKey();
      // A re-added deleted class is always redrawn; the same parent means the delete and add
      // cancel out, a different one turns it into an update. Example: 101 deleted from under 200
      // and re-added under 300 becomes an update with parentid 300.
      if (addNodeList.contains(nodeId)) {
        it.remove();
        addToViewNodeList.add(nodeId);
        Map<String, Object> deletedNodeMap = entry.getValue();
        Object parentId = deletedNodeMap.get("parentid");
        String newParentId = leftTreeNodeParentMap.get(nodeId);
        // 删除缓存中的父id与重新添加到树中的父id相等，则不用再处理这个节点
        if (newParentId.equals(parentId)) {
          addNodeList.remove(nodeId);
        } else {
          Map<String, Object> dataMap = new HashMap<>();
          dataMap.put("parentid", newParentId);
          dataMap.put("text", deletedNodeMap.get("text"));
          curUpdateCacheMap.put(nodeId, dataMap);
          // Now an update, so it is not added as well.
          addNodeList.remove(nodeId);
        }
      }
    }
    // 更新删除后的缓存
    this.getPageCache().put("_deleteNode_", SerializationUtils.toJsonString(nodeMap));
    // 新增到更新缓存中
    this.addNodeToUpdateCache(curUpdateCacheMap);
  }

  /**
   * 从删除缓存中取出来的节点，需要重新加入到更新缓存中
   *
   * @param curUpdateCacheMap
   */
  private void addNodeToUpdateCache(Map<String, Map<String, Object>> curUpdateCacheMap) {
    // Nothing is written when no taken-back class changed parent.
    if (curUpdateCacheMap.isEmpty()) {
      return;
    }
    String updateCache = this.getPageCache().get("_updateNode_");
    Map<String, Map<String, Object>> updateCacheMap = null;
    if (StringUtils.isNotBlank(updateCache)) {
      updateCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(updateCache, Map.class);
    }
    if (updateCacheMap == null) {
      updateCacheMap = new HashMap<>();
    }
    // putAll lets the newest parent override an older pending update for the same id.
    updateCacheMap.putAll(curUpdateCacheMap);
    // 更新修改缓存
    this.getPageCache().put("_updateNode_", SerializationUtils.toJsonString(updateCacheMap));
  }

  /**
   * 修改第一层父id
   *
   * @param rootNode 根节点
   * @param selectedMapList 左树选中的节点
   * @param leftTreeNodeParentMap 左树节点id与父节点id的对应关系
   * @param bizViewParentId 预期父节点
   * @param isAddByOrder 是否按顺序添加
   */
  private void replaceFirstNodeParent(TreeNode rootNode, List<Map<String, Object>> selectedMapList, Map<String, String> leftTreeNodeParentMap, String bizViewParentId, boolean isAddByOrder) {
    // Only order add fills the two sets; a level add maps every selected class straight to the
    // chosen parent and returns below.
    Set<String> firstLevelNodeIds = new HashSet<>(20);
    Set<String> firstLevelParentIds = new HashSet<>(20);
    String parentId = bizViewParentId;
    String nodeId = null;
    // 按照父级路径增加
    for (Map<String, Object> nodeMap : selectedMapList) {
      nodeId = nodeMap.get("id").toString();
      if (isAddByOrder) {
        parentId = nodeMap.get("parentid").toString();
        firstLevelNodeIds.add(nodeId);
        firstLevelParentIds.add(parentId);
      }
      leftTreeNodeParentMap.put(nodeId, parentId);
    }
    // Parents that are themselves selected stay; the rest belong to the topmost selected classes.
    // Example: selecting 100 (parent 0), 101 and 102 (parent 100) with right parent T leaves {0},
    // so 100 maps to T while 101 and 102 keep 100.
    firstLevelParentIds.removeAll(firstLevelNodeIds);
    // 无父结构改变
    if (firstLevelParentIds.isEmpty()) {
      return;
    }
    // Every entry whose parent is a leftover parent is redirected, so siblings selected without
    // their parent all land under the chosen node.
    for (Entry<String, String> entry : leftTreeNodeParentMap.entrySet()) {
      if (firstLevelParentIds.contains(entry.getValue())) {
        entry.setValue(bizViewParentId);
      }
    }
  }

  /**
   * @Desc 判断添加的数据是否是重复添加的
   *
   * @param addNodeList
   * @param leftTreeNodeParentMap
   */
  private void removeAddedNodeFromCache(List<String> addNodeList, Map<String, String> leftTreeNodeParentMap) {
    // Nothing to compare when no add is pending or the add cache is blank or empty.
    if (addNodeList.isEmpty()) {
      return;
    }
    String addCache = this.getPageCache().get("_addNode_");
    if (StringUtils.isBlank(addCache)) {
      return;
    }
    Map<String, Map<String, Object>> addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
    if (addCacheMap == null || addCacheMap.isEmpty()) {
      return;
    }
    Iterator<Entry<String, Map<String, Object>>> it = addCacheMap.entrySet().iterator();
    while (it.hasNext()) {
      Entry<String, Map<String, Object>> entry = it.next();
      String nodeId = entry.getKey();
      String newParentId = leftTreeNodeParentMap.get(nodeId);
      // 如果即将新增的节点与添加缓存中的一致就不用新增
      if (addNodeList.contains(nodeId) && newParentId.equals(entry.getValue().get("parentid"))) {
        // An add already pending with the same parent is not staged again; one with a different
        // parent stays and later overwrites the pending entry.
        addNodeList.remove(nodeId);
      }
    }
  }

  /**
   * @Desc 是否允许删除，当前只允许删除新增的数据，外部数据不可以删
   *
   * @return
   */
  private boolean isDeleteAble() {
    TreeView bizViewTree = (TreeView) this.getControl("itemclassviewtree");
    List<Map<String, Object>> selectedNodes = bizViewTree.getTreeState().getSelectedNodes();
    // Both a selection and a cached right root are required before anything is compared.
    if (CommonUtils.isNull(selectedNodes)) {
      this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的商品分类。", "ItemClassViewFormPlugin_9", "bd-gmc-formplugin", new Object[0]));
      return false;
    }
    // 获取缓存中的商品分类视图树
    TreeNode rootNode = this.getRootNodeFromCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE);
    if (rootNode == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的商品分类。", "ItemClassViewFormPlugin_9", "bd-gmc-formplugin", new Object[0]));
      return false;
    }
    // 获取物料分类树根节点下的所有节点
    List<TreeNode> allChildren = this.getMaterialClassAllCheckNode(
        (TreeView) this.getControl("materialclasstree"),
        this.getRootNodeFromCache(CACHE_MATERIALCLASS_TREE_ROOTNODE), "0");
    // Gathers left-tree nodes below the root 0, querying the whole standard when
    // ismaterialclasschild is on, which can add nodes to the left tree and rewrite its cache. Only
    // right-tree ids equal to one of these ids may be removed; classes referenced by an item class
    // appear there with the _1 suffix and never match a plain id.
    List<String> materialClassIdList = allChildren.stream().map(TreeNode::getId)
        .collect(Collectors.toList());
    int count = selectedNodes.size();
    List<TreeNode> allDeleteNodeList = new ArrayList<>(count);
    // 根id
    String rootId = rootNode.getId();
    // 是否删除根节点
    boolean isDeleteRootNode = false;
    // 根据作用的树节点id获取节点
    List<String> allDeleteNodeIds = new ArrayList<>(count);
    boolean isCanDelete = true;
    for (Map<String, Object> nodeMap : selectedNodes) {
      String nodeId = String.valueOf(nodeMap.get("id"));
      // The first unmatched node stops the loop and refuses the whole removal.
      if (!materialClassIdList.contains(nodeId)) {
        isCanDelete = false;
        break;
      }
      // 记录是否删除根节点
      if (rootId.equals(nodeId)) {
        // Removing the root clears the whole right tree in deleteNodeFromViewTree.
        isDeleteRootNode = true;
      }
      TreeNode treeNode = ClassTreeUtils.getNode(rootNode, nodeId);
      allDeleteNodeIds.add(nodeId);
      // Each selected node brings its cached descendants into the delete list, so the caches treat
      // the whole subtree as removed.
      if (treeNode != null) {
        allDeleteNodeList.add(treeNode);
        this.findAllChildren(treeNode, allDeleteNodeList, allDeleteNodeIds);
      }
    }
    // 存在不可删除的节点
    if (!isCanDelete) {
      this.getView().showTipNotification(ResManager.loadKDString("请从右树选择新添加的商品分类，已经存在的商品分类不能移除。", "ItemClassViewFormPlugin_10", "bd-gmc-formplugin", new Object[0]));
      return false;
    }
    // All cache and view changes happen here, before beforeClick lets the click go on.
    this.updateCacheWhenDeleteNode(selectedNodes, rootNode, allDeleteNodeList, isDeleteRootNode);
    return true;
  }

  /**
   * @Desc 从树中删除多个节点后，更新对应的缓存。
   *
   * @param selectedNodes
   * @param itemClassRootNode
   * @param allDeleteNodeList
   * @param isDeleteRootNode
   */
  private void updateCacheWhenDeleteNode(List<Map<String, Object>> selectedNodes, TreeNode itemClassRootNode,
                                         List<TreeNode> allDeleteNodeList, boolean isDeleteRootNode) {
    // 1.1.判断待删除的节点是否存在于新增缓存，如果有，则从新增缓存及待删除节点中去除
    this.deleteNodeFromAddCache(itemClassRootNode, allDeleteNodeList);
    // 1.2.判断待删除的节点是否存在于修改缓存，如果有，则删除该缓存节点
    this.deleteNodeFromUpdateCache(itemClassRootNode, allDeleteNodeList);
    // 1.3.如果在新增和修改缓存中移除之后的待删除的节点结果长度不为0，则添加到删除缓存中
    if(!allDeleteNodeList.isEmpty()) {
      // 需要即将删除的节点长度，初始化创建map
      int delCount = allDeleteNodeList.size();
      // Only nodes left after the add and update caches have claimed theirs are recorded as
      // deletes.
      Map<String, Map<String, Object>> curDeleteCacheMap = new HashMap<>(delCount);
      // 定义一个集合保存更新的树结构，最后更新到树界面中
      List<TreeNode> updateParentNodes = new ArrayList<>(delCount);
      // Each entry keeps id, parent, text and long number; removeDeletedNodeFromCache uses the
      // stored parent to recognise a class put back in place.
      for(TreeNode node : allDeleteNodeList) {
        String parentId = node.getParentid();
        String nodeId = node.getId();
        Map<String, Object> nodeMap = new HashMap<>();
        nodeMap.put("id", nodeId);
        nodeMap.put("parentid", parentId);
        nodeMap.put("text", node.getText());
        nodeMap.put("longnumber", node.getLongNumber());
        curDeleteCacheMap.put(nodeId, nodeMap);
        // 同步删除内存中对应的树的结构
        itemClassRootNode.deleteChildNode(nodeId);
        // 判断父级是否还存在子集，如果不存在，则去除下级列表
        TreeNode parentNode = ClassTreeUtils.getNode(itemClassRootNode, node.getParentid());
        // A parent left without children loses its child list and is redrawn later so it shows no
        // expander.
        if (parentNode != null && CommonUtils.isNull(parentNode.getChildren())) {
          // 更改待删除
          parentNode.setChildren(null);
          // 更新到树
          updateParentNodes.add(parentNode);
        }
      }
      // 获取删除缓存
      String deleteCache = this.getPageCache().get("_deleteNode_");
      Map<String, Map<String, Object>> deleteCacheMap = null;
      if (StringUtils.isNotBlank(deleteCache)) {
        deleteCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(deleteCache, Map.class);
      }
      if(deleteCacheMap == null) {
        deleteCacheMap = curDeleteCacheMap;
      } else {//已存在，则直接覆盖
        // putAll replaces an older delete entry for the same id.
        deleteCacheMap.putAll(curDeleteCacheMap);
      }
      this.getPageCache().put("_deleteNode_", SerializationUtils.toJsonString(deleteCacheMap));
      // 更新到树界面
      if(!updateParentNodes.isEmpty()) {
        TreeView bizViewTree = (TreeView) this.getControl("itemclassviewtree");
        bizViewTree.updateNodes(updateParentNodes);
      }
    }
    // 1.4.从视图树中删除选中的节点并更新根节点缓存
    this.deleteNodeFromViewTree(itemClassRootNode, isDeleteRootNode);
  }

  /**
   * @Desc 从商品分类视图树中删除选中的节点，并更新缓存及物料分类树的多选状态。
   *
   * @param itemClassRootNode
   * @param isDeleteRootNode
   */
  private void deleteNodeFromViewTree(TreeNode itemClassRootNode, boolean isDeleteRootNode) {
    // 删除商品分类视图树中指定节点。
    TreeView bizViewTree = (TreeView) this.getControl("itemclassviewtree");
    // Deleting the root clears the control and drops the root cache entirely.
    if (isDeleteRootNode) {
      bizViewTree.deleteAllNodes();
      itemClassRootNode = null;
    } else {
      // Otherwise only the selected ids are removed from the cached root and from the view.
      List<String> selectedNodeIds = bizViewTree.getTreeState().getSelectedNodeId();
      for (String nodeId : selectedNodeIds) {
        if (itemClassRootNode != null) {
          itemClassRootNode.deleteChildNode(nodeId);
        }
        bizViewTree.deleteNode(nodeId);
      }
    }
    // Saves the root that earlier steps already pruned; a null root removes the cache entry.
    this.updateRootNodeCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE, itemClassRootNode);
    // Multi-select on the left tree is then kept only while a right-tree root remains cached.
    this.getModel().setValue("isdatachangedflag", Boolean.TRUE);
    // 判断是否允许多选
    this.changeMaterialClassTreeMulti(this.getRootNodeFromCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE) != null);
  }

  /**
   * @Desc 从新增缓存中更新节点
   *
   * @param rootNode
   * @param allDeleteNodeList
   */
  private void deleteNodeFromAddCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
    String addCache = this.getPageCache().get("_addNode_");
    if(StringUtils.isBlank(addCache)) {
      return;
    }
    Map<String, Map<String, Object>> addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
    if(addCacheMap == null || addCacheMap.isEmpty()) {
      return;
    }
    // 获取所有删除的节点对应的新增节点
    int count = allDeleteNodeList.size();
    List<TreeNode> cacheNodeList = new ArrayList<>(count);
    List<TreeNode> updateParentNodes = new ArrayList<>(count);
    // Matches are removed from the map and from the cached root, and parents left childless are
    // collected for redrawing.
    this.getDeleteNodeFromCache(rootNode, allDeleteNodeList, addCacheMap, cacheNodeList, updateParentNodes);
    // 更新树中对应节点的下级值
    if(!updateParentNodes.isEmpty()) {
      TreeView bizViewTree = (TreeView) this.getControl("itemclassviewtree");
      bizViewTree.updateNodes(updateParentNodes);
    }
    if(cacheNodeList.isEmpty()) {
      return;
    }
    // Pending adds removed here vanish and are never recorded as deletes.
    allDeleteNodeList.removeAll(cacheNodeList);
    // 更新这次删除之后的缓存
    if(addCacheMap == null || addCacheMap.isEmpty()) {
      // The key is removed when the last pending add is gone, otherwise rewritten.
      this.getPageCache().remove("_addNode_");
    } else {
      this.getPageCache().put("_addNode_", SerializationUtils.toJsonString(addCacheMap));
    }
  }

  /**
   * 设置物料分类树是否允许多选
   *
   * @param isMulti 是否多选
   */
  private void changeMaterialClassTreeMulti(boolean isMulti) {
    TreeView materialClassTreeView = (TreeView) this.getControl("materialclasstree");
    materialClassTreeView.setMulti(isMulti);
    // Turning multi on clears every tick; turning it off refocuses the left tree on its cached
    // root.
    if (isMulti) {
      materialClassTreeView.uncheckNodes(materialClassTreeView.getTreeState().getSelectedNodeId());
    } else {
      // 重新定位于根节点。
      TreeNode rootNode = this.getRootNodeFromCache(CACHE_MATERIALCLASS_TREE_ROOTNODE);
      if (rootNode != null) {
        // A new node with the root's id, parent and text is built for focusing instead of passing
        // the cached object.
        materialClassTreeView.focusNode(new TreeNode(rootNode.getParentid(), rootNode.getId(), rootNode.getText()));
      }
    }
  }

  /**
   * @Desc 从修改缓存中更新节点
   *
   * @param rootNode
   * @param allDeleteNodeList
   */
  private void deleteNodeFromUpdateCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
    // The add-cache step may already have emptied the list.
    if(allDeleteNodeList.isEmpty()) {
      return;
    }
    String updateCache = this.getPageCache().get("_updateNode_");
    if(StringUtils.isBlank(updateCache)) {
      return;
    }
    Map<String, Map<String, Object>> updateCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(updateCache, Map.class);
    if(updateCacheMap == null || updateCacheMap.isEmpty()) {
      return;
    }
    // 获取所有删除的节点对应的修改节点
    int count = allDeleteNodeList.size();
    List<TreeNode> cacheNodeList = new ArrayList<>(count);
    List<TreeNode> updateParentNodes = new ArrayList<>(count);
    this.getDeleteNodeFromCache(rootNode, allDeleteNodeList, updateCacheMap, cacheNodeList, updateParentNodes);
    // 更新树中对应节点的下级值
    if(!updateParentNodes.isEmpty()) {
      TreeView bizViewTree = (TreeView) this.getControl("itemclassviewtree");
      bizViewTree.updateNodes(updateParentNodes);
    }
    if(cacheNodeList.isEmpty()) {
      return;
    }
    // Pending updates removed here are likewise not recorded as deletes.
    allDeleteNodeList.removeAll(cacheNodeList);
    // 更新这次删除之后的缓存
    if(updateCacheMap == null || updateCacheMap.isEmpty()) {
      this.getPageCache().remove("_updateNode_");
    } else {
      this.getPageCache().put("_updateNode_", SerializationUtils.toJsonString(updateCacheMap));
    }
  }

  /**
   * @Desc 更新缓存对应的节点
   *
   * @param rootNode
   * @param allDeleteNodeList
   * @param cacheMap
   * @param cacheNodeList
   * @param updateParentNodes
   */
  private void getDeleteNodeFromCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList, Map<String, Map<String, Object>> cacheMap,
                                      List<TreeNode> cacheNodeList, List<TreeNode> updateParentNodes) {
    // rootNode must not be null; callers reach this only after isDeleteAble found a cached right
    // root.
    for(TreeNode node : allDeleteNodeList) {
      String nodeId = node.getId();
      if(cacheMap.containsKey(nodeId)) {
        cacheMap.remove(nodeId);
        cacheNodeList.add(node);
        // The cached root is pruned in place, which the later steps of updateCacheWhenDeleteNode
        // rely on.
        rootNode.deleteChildNode(nodeId);
        // 判断父级是否还存在子集，如果不存在，则去除下级列表
        TreeNode parentNode = ClassTreeUtils.getNode(rootNode, node.getParentid());
        if (parentNode != null && CommonUtils.isNull(parentNode.getChildren())) {
          // 更改待删除
          parentNode.setChildren(null);
          // 更新到树
          updateParentNodes.add(parentNode);
        }
      }
    }
  }

  /**
   * @Desc 根据树节点的层级对需要操作的节点重新排序
   *
   * @param nodeCache 节点缓存
   * @return
   */
  private String sortItemClassByTreeNodeLevel(String nodeCache) {
    // 1.从缓存中获取我们想要的节点
    Map<String, Map<String, Object>> nodeMap = convertNodeCacheMap(nodeCache);
    // With no pending entries or no cached right root, the value sent for this kind of change is
    // blank.
    if (nodeMap == null) {
      return "";
    }
    // 根结点为空，直接返回
    TreeNode rootNode = getRootNodeFromCache(CACHE_ITEMCLASSVIEW_TREE_ROOTNODE);
    if (rootNode == null) {
      return "";
    }
    // 2.按节点所在层级分组
    TreeMap<Integer, List<String>> levelMap = new TreeMap<>();
    // TreeMap keeps the levels in ascending order.
    for (Entry<String, Map<String, Object>> nodeEntry : nodeMap.entrySet()) {
        String nodeId = nodeEntry.getKey();
        // Levels come from TreeNode.getNodeLevel on the cached right root with a start value of 1.
        int level = rootNode.getNodeLevel(nodeId, 1);
        List<String> nodeIds = levelMap.get(level);
        if (nodeIds == null) {
          nodeIds = new ArrayList<>();
          levelMap.put(level, nodeIds);
        }
        nodeIds.add(nodeId);
    }
    //3.按照层级从低到高将节点加入列表
    List<Map<String, Object>> sortedNodeList = new ArrayList<>(nodeMap.size());
    // Example: if node 100 is at level 2 and its child 101 at level 3, the array lists 100 before
    // 101, so parents precede their children.
    for (Entry<Integer, List<String>> levelEntry : levelMap.entrySet()) {
      int level = levelEntry.getKey();
      List<String> nodeIds = levelEntry.getValue();
      for (String nodeId : nodeIds) {
        Map<String, Object> dataMap = nodeMap.get(nodeId);
        // Each entry gets its id and level, because the array no longer keys entries by id.
        dataMap.put("id", nodeId);
        dataMap.put("level", level);
        sortedNodeList.add(dataMap);
      }
    }
    //4.返回重新排序后的json字符串
    return SerializationUtils.toJsonString(sortedNodeList);
  }

  /**
   * @Desc 转换树节点内存缓存为（以ID为主键的）Map对象
   *
   * @param nodeCache 节点缓存
   * @return
   */
  private Map<String, Map<String, Object>> convertNodeCacheMap(String nodeCache) {
    if (StringUtils.isBlank(nodeCache)) {
      return null;
    }
    Map<String, Map<String, Object>> nodeMap =
        (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(nodeCache, Map.class);
    // An empty decoded map is reported as null, so callers treat it like a missing cache.
    if (CollectionUtils.isEmpty(nodeMap)) {
      return null;
    }
    return nodeMap;
  }
}
