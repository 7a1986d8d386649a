/*
 * Reads datamodel.xml from a package's datamodel directory into a DeployInfo holding one
 * DeployAppInfo per app element. Set the ISV and undo flag before readXml, since both are used
 * during the parse; getDeployInfo stays null until readXml succeeds. Each app collects its script,
 * undo and meta entries in document order, with paths resolved against the directory.
 */
package kd.bos.service.upgrade;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployScriptInfo;

/**
 * 读取部署包的 datamodel/datamodel.xml：
 * <pre>
 * &lt;datamodel ver="1.0.0" iteration="1"&gt;
 *   &lt;app id="demo" name="demo"&gt;
 *     &lt;script file="demo/001.sql" dbkey="meta"/&gt;
 *     &lt;undo file="demo/001_undo.sql" dbkey="meta"/&gt;
 *     &lt;meta file="demo/demo_form.xml"/&gt;
 *   &lt;/app&gt;
 * &lt;/datamodel&gt;
 * </pre>
 * 文件路径相对 datamodel 目录。
 */
public class XmlFileHandler {
    private static final String DATAMODEL_XML = "datamodel.xml";

    private final long taskId;
    private final String fullVer;
    private String isv;
    // 逆向部署时才读取 undo 脚本
    private boolean undo;
    private DeployInfo deployInfo;

    public XmlFileHandler(long taskId, String fullVer) {
        this.taskId = taskId;
        this.fullVer = fullVer;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    public DeployInfo getDeployInfo() {
        return deployInfo;
    }

    public void readXml(String datamodelDirPath) throws Exception {
        // Making the directory absolute first makes every resolved file path below absolute too.
        Path dir = Paths.get(datamodelDirPath).toAbsolutePath();
        File xml = dir.resolve(DATAMODEL_XML).toFile();
        // A missing or malformed file throws out of readXml, leaving deployInfo unchanged.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        Element root = doc.getDocumentElement();
        DeployInfo info = new DeployInfo();
        info.setId(taskId);
        // 部署版本以请求的版本为准，请求未给出时取部署包的版本
        String ver = StringUtils.isNotBlank(fullVer) ? fullVer : root.getAttribute("ver");
        info.setVer(ver);
        // DOM getAttribute returns an empty string, not null, when the attribute is absent.
        info.setIteration(root.getAttribute("iteration"));
        info.setIsv(isv);
        for (Element appEl : children(root, "app")) {
            DeployAppInfo appInfo = new DeployAppInfo(appEl.getAttribute("id"), appEl.getAttribute("name"));
            appInfo.setPkgId(taskId);
            appInfo.setVer(ver);
            appInfo.setIteration(info.getIteration());
            // 未部署（被 appIds 过滤掉）的应用不更新版本，部署时再置为成功
            appInfo.setResult(0);
            for (Element el : children(appEl, "script")) {
                appInfo.getScriptList().add(script(dir, appInfo, el, ver));
            }
            if (undo) {
                for (Element el : children(appEl, "undo")) {
                    appInfo.getUndoScriptList().add(script(dir, appInfo, el, ver));
                }
            }
            for (Element el : children(appEl, "meta")) {
                // Meta files are recorded by path only and not opened here.
                appInfo.getMetaFileList().add(dir.resolve(el.getAttribute("file")).toString());
            }
            info.addApp(appInfo);
        }
        // Set only after every app is built, so a failure part way keeps the previous result.
        deployInfo = info;
        DeployLog.info(taskId, ver, DeployCategory.Package, String.format("read xml finish, apps: %s", info.getApp().keySet()));
    }

    private DeployScriptInfo script(Path dir, DeployAppInfo appInfo, Element el, String ver) {
        String file = el.getAttribute("file");
        // The script keeps both the file attribute as written and its resolved path, with task,
        // app, dbkey and version.
        return new DeployScriptInfo(taskId, appInfo.getId(), file, dir.resolve(file).toString(), el.getAttribute("dbkey"), ver);
    }

    /**
     * Returns only direct child elements with exactly this tag, in document order; text, comments
     * and deeper descendants are skipped, unlike getElementsByTagName, which searches the whole
     * subtree.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
