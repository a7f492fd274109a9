/*
 * Parses the flow configuration from a raw resource once, when the singleton is first requested,
 * and maps each component name to its descriptor. Most navigation calls look up the caller's own
 * class name in that map and pick the named step. They then open the target through
 * CommonActivity, start it as an activity, or swap it in for the calling fragment. The pop methods
 * unwind the support fragment back stack, or finish CommonActivity when nothing is left to pop.
 */
package com.valbedor.heartmark.business.uiflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManagerFragments;
import android.support.v4.app.FragmentTransaction;

import com.example.heartmark.R;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.CommonActivity;
import com.valbedor.heartmark.controller.base.AbsBaseFragment;
import com.valbedor.heartmark.controller.base.ReturnResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.ResourceUtil;
import util.XmlManager;

public class UIFlowManager {

    /**
     * Keyed by full component name after prefixing, the same form as getClass().getName() of a
     * running screen, which is how lookups find the caller.
     */
    private Map<String, UIComDesc> uiflowMap = new HashMap<String, UIComDesc>();
    private Logger lg = LoggerFactory.getLogger(UIFlowManager.class);

    /**
     * The holder class is initialized only on the first getInstance call, so the configuration is
     * parsed then, exactly once.
     */
    static class UIFlowManagerHelper {
        private static UIFlowManager instance = new UIFlowManager();
    }

    public static UIFlowManager getInstance() {
        return UIFlowManagerHelper.instance;
    }

    /**
     * AppContext must already be available, because the raw resource is opened through its
     * resources; the content is decoded as UTF-8.
     */
    private UIFlowManager() {
        AppContext appContext = AppContext.getInstance();
        String content = ResourceUtil.getStreamAsString(appContext.getResources().openRawResource(R.raw.uiflow_conf),
                "utf-8");
        initUIFlow(content);
    }

    private void initUIFlow(String content) {

        Document dom = XmlManager.createDomByString(content);
        // The root's package attribute prefixes every name starting with a dot; DOM returns an
        // empty string when it is absent, leaving names as written.
        String defPackage = dom.getDocumentElement().getAttribute("package");
        NodeList nl = dom.getDocumentElement().getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // Only element children count, so whitespace text and comments are skipped here and
            // for step elements below.
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element ele = (Element) nl.item(i);
            UIComDesc uicom = new UIComDesc();
            uicom.init(ele, defPackage);
            NodeList gonl = ele.getChildNodes();
            for (int j = 0; j < gonl.getLength(); j++) {
                if (gonl.item(j).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element goele = (Element) gonl.item(j);
                GoAction goAction = new GoAction();
                goAction.init(goele, defPackage);
                // Steps are keyed by their name attribute; a repeated step name, or a repeated
                // component name in uiflowMap, replaces the earlier entry.
                uicom.addGoAction(goAction.getName(), goAction);
            }
            uiflowMap.put(uicom.getName(), uicom);
        }
    }

    /**
     * Resolves a step of the fragment's own flow entry to the target descriptor; an unknown source
     * class is logged and thrown, and a target absent from the map yields null.
     */
    public UIComDesc getTargetUI(AbsBaseFragment srcFragment, String goActionName) {
        String srcName = srcFragment.getClass().getName();
        UIComDesc uicom = uiflowMap.get(srcName);
        if (uicom == null) {
            lg.error("getTargetUI src fragment :" + srcName + " relation uicomdes is null");
            throw new RuntimeException("getTargetUI src fragment :" + srcName + " relation uicomdes is null");
        }
        GoAction goAction = uicom.getGoAction(goActionName);
        UIComDesc targetUICom = uiflowMap.get(goAction.getTarget());
        return targetUICom;
    }
    
    /**
     * Same lookup as getTargetUI, but returns the step itself; an unknown step name yields null.
     */
    public GoAction getGoAction(AbsBaseFragment srcFragment, String goActionName) {
        String srcName = srcFragment.getClass().getName();
        UIComDesc uicom = uiflowMap.get(srcName);
        if (uicom == null) {
            lg.error("getGoAction src fragment :" + srcName + " relation uicomdes is null");
            throw new RuntimeException("getGoAction src fragment :" + srcName + " relation uicomdes is null");
        }
        GoAction goAction = uicom.getGoAction(goActionName);
        return goAction;
    }

    /**
     * A step whose container-activity is "common" opens CommonActivity with the target name and
     * the optional bundle nested in its extras, and the result returns to srcFragment under
     * requestCode. Any other step replaces srcFragment with a new target fragment.
     */
    public void performGoFragmentAction(FragmentActivity activity, AbsBaseFragment srcFragment, String goActionName,
            Bundle param, int requestCode) {
        try {
            GoAction goAction = getGoAction(srcFragment, goActionName);
            String containerActivity = goAction.getContainerActivity();
            if (containerActivity != null && containerActivity.equals("common")) {
                Intent i = new Intent(activity, CommonActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("__param_target_fragment", goAction.getTarget());
                if (param != null) {
                    bundle.putBundle("__param_bundle_param", param);
                }
                i.putExtras(bundle);
                srcFragment.startActivityForResult(i, requestCode);
                UITransition.setActivityStartRightIn(activity);
            } else { 
	            UIComDesc targetUICom = uiflowMap.get(goAction.getTarget());
	            // The target class needs a public no-argument constructor and must extend
	            // AbsBaseFragment; any failure here is caught below and only logged, so no
	            // transaction starts.
	            AbsBaseFragment targetFragment = (AbsBaseFragment) Class.forName(targetUICom.getName()).newInstance();
	            // srcFragment's id serves as the container id, so the new fragment takes over the
	            // same layout slot.
	            int containerId = srcFragment.getId();
	            if (param != null) {
	                targetFragment.setArguments(param);
	            }
	            FragmentManager manager = activity.getSupportFragmentManager();
	            FragmentTransaction transaction = manager.beginTransaction();
	            UITransition.setFragTransRightInRightOut(transaction);
	            transaction.replace(containerId, targetFragment);
	            // Adding to the back stack lets a later pop bring srcFragment back.
	            transaction.addToBackStack(null);
	            transaction.commit();
            }
        } catch (Throwable ex) {
            lg.error(ex.toString(), ex);
        }
    }

    /**
     * Starts a step's target as an activity, with the result going to srcFragment;
     * container-activity is not consulted here. The only intent-flag value acted on is
     * FLAG_ACTIVITY_SINGLE_TOP, read from the target component's attributes.
     */
    public void performGoActivityAction(FragmentActivity activity, AbsBaseFragment srcFragment, String goActionName,
            Bundle param, int requestCode, ReturnResult reqResult) {
        try {
            UIComDesc targetUICom = getTargetUI(srcFragment, goActionName);
            Class cls = Class.forName(targetUICom.getName());
            Intent i = new Intent(activity, cls);
            String intentflag = targetUICom.getAttribute("intent-flag");
            if (intentflag != null && intentflag.equals("FLAG_ACTIVITY_SINGLE_TOP")) {
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            if (param != null) {
                i.putExtras(param);
            }
            srcFragment.startActivityForResult(i, requestCode);
            UITransition.setActivityStartRightIn(activity);
        } catch (Exception ex) {
            lg.error(ex.toString(), ex);
        }
    }

    /**
     * Starts the given descriptor with plain startActivity, so no result comes back; the
     * three-argument overload uses it for non-common steps.
     */
    public void performGoActivityAction(FragmentActivity activity, String goActionName, UIComDesc targetUICom,
            Bundle param) {
        try {
            Class targetActivity = Class.forName(targetUICom.getName());
            Intent i = new Intent(activity, targetActivity);
            String intentflag = targetUICom.getAttribute("intent-flag");
            if (intentflag != null && intentflag.equals("FLAG_ACTIVITY_SINGLE_TOP")) {
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            if (param != null) {
                i.putExtras(param);
            }
            activity.startActivity(i);
            UITransition.setActivityStartRightIn(activity);
        } catch (Exception ex) {
            lg.error(ex.toString(), ex);
        }
    }

    /**
     * Navigation from an activity: its class name is the lookup key, "common" steps go through
     * CommonActivity as in performGoFragmentAction, and other targets start as activities.
     * Exceptions, including the one for an unknown source, are caught and logged.
     */
    public void performGoActivityAction(FragmentActivity activity, String goActionName, Bundle param) {
        try {
            String srcName = activity.getClass().getName();
            UIComDesc uicom = uiflowMap.get(srcName);
            if (uicom == null) {
                throw new RuntimeException("src fragment :" + srcName + " relation uicomdes is null");
            }
            GoAction goAction = uicom.getGoAction(goActionName);
            String containerActivity = goAction.getContainerActivity();
            if ("common".equals(containerActivity)) {
                Intent i = new Intent(activity, CommonActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("__param_target_fragment", goAction.getTarget());
                if (param != null) {
                    bundle.putBundle("__param_bundle_param", param);
                }
                i.putExtras(bundle);
                activity.startActivity(i);
                UITransition.setActivityStartRightIn(activity);
            } else {
	            UIComDesc targetUICom = uiflowMap.get(goAction.getTarget());
	            performGoActivityAction(activity, goActionName, targetUICom, param);
            }
        } catch (Exception ex) {
            lg.error(ex.toString(), ex);
        }
    }

    /**
     * Goes back one screen and first hands param to the fragment below the current one.
     */
    public void popBackStack(FragmentActivity activity, AbsBaseFragment fromFragment, Bundle param) {
        FragmentManager manager = activity.getSupportFragmentManager();
        int stackCount = manager.getBackStackEntryCount();
        // At an empty back stack inside CommonActivity there is nothing to pop, so the activity is
        // finished instead; the match uses the simple class name only.
        if (stackCount == 0 && "CommonActivity".equals(activity.getClass().getSimpleName())) {
            activity.finish();
            UITransition.setActivityFinishRightOut(activity);
        } else {
            if (param != null) {
                // Null slots are removed first, then the second-to-last fragment receives param
                // tagged with the source class name; for example [A, null, B] becomes [A, B] and A
                // is chosen. With a single fragment, index 0 is used.
                List<Fragment> fragList = FragmentManagerFragments.getFragments(manager);
                List<Fragment> existsFragList = new ArrayList<Fragment>();
                for (Fragment frag : fragList) {
                    if (frag != null) {
                        existsFragList.add(frag);
                    }
                }
                AbsBaseFragment fragment = (AbsBaseFragment) existsFragList
                        .get(existsFragList.size() >= 2 ? existsFragList.size() - 2 : 0);
                fragment.setBackArguments(param, fromFragment.getClass().getName());
            }
            manager.popBackStack();
        }
    }

    /**
     * Pops without passing data; the fragment at index stackCount - 1 of the manager's list has
     * its back return code reset first.
     */
    public void popBackStack(FragmentActivity activity, AbsBaseFragment fromFragment) {
        FragmentManager manager = activity.getSupportFragmentManager();
        int stackCount = manager.getBackStackEntryCount();
        if (stackCount == 0 && "CommonActivity".equals(activity.getClass().getSimpleName())) {
            activity.finish();
            UITransition.setActivityFinishRightOut(activity);
        } else if (stackCount > 0) {
            // The returned id is discarded. An empty stack outside CommonActivity skips this
            // branch: there is nothing to pop.
            manager.getBackStackEntryAt(stackCount - 1).getId();
            AbsBaseFragment fragment = (AbsBaseFragment) FragmentManagerFragments.getFragments(manager).get(stackCount - 1);
            fragment.resetBackReturnCode();
            manager.popBackStack();
        }
    }

    /**
     * Finishes CommonActivity at an empty stack; otherwise resets the first fragment's back return
     * code and pops the top entry.
     */
    public void popToRoot(FragmentActivity activity, AbsBaseFragment absBaseFragment) {
        FragmentManager manager = activity.getSupportFragmentManager();
        int stackCount = manager.getBackStackEntryCount();
        if (stackCount == 0 && "CommonActivity".equals(activity.getClass().getSimpleName())) {
            activity.finish();
            UITransition.setActivityFinishRightOut(activity);
        } else {
            AbsBaseFragment fragment = (AbsBaseFragment) FragmentManagerFragments.getFragments(manager).get(0);
            fragment.resetBackReturnCode();
            manager.popBackStack();
        }
    }
    
    /**
     * Closes the activity with the slide-out animation only when it is CommonActivity; in any
     * other activity the call has no effect.
     */
    public void popToMainRoot(FragmentActivity activity, AbsBaseFragment absBaseFragment) {
		String activitySimpleName = activity.getClass().getSimpleName();

		if ("CommonActivity".equals(activitySimpleName)) {
			activity.finish();
			UITransition.setActivityFinishRightOut(activity);
		}
    }
}
