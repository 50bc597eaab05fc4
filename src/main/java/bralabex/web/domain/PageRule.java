/*
 * JPA entity in table r_pageRule that describes a script rule tied to a page, an action and a
 * timing, with optional localized display names. DynamicUpdate makes Hibernate's UPDATE include
 * only changed columns. The readable names prefer the CN variant whenever it is non-null, and
 * toString joins the readable page, readable action and timing with dots. Cloning yields a copy
 * without an id, so the copy no longer points at the source row.
 */
package bralabex.web.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.DynamicUpdate;

import bralabex.core.util.ZStringUtils;
import bralabex.sysmgt.domain.AbstractAuditableEntity;

@Entity
@Table(name="r_pageRule")
@DynamicUpdate
public class PageRule extends AbstractAuditableEntity implements Cloneable {

	/* rule pkg full name */
	private String pkgName;
	/* page name */
	private String pageName;
	/* 页面名称(中文) */
	private String pageNameCN;
	/* action name */
	private String actionName;
	/* action name(中文) */
	private String actionNameCN;
	/* 触发时机 */
	private String timing;
	/* rule script */
	private String script;
	/* 保留字段 */
	private String rsvString0;
	
	/**
	 * JPA needs a no-argument constructor to instantiate loaded rows.
	 */
	public PageRule() {}
	
	@Override
	public String toString() {
		// For example, pageName "order" with no CN name, actionName "save" and timing "before"
		// gives "order.save.before"; a null timing prints as "null".
		return ZStringUtils.sb(50).append(getReadablePageName()).append('.').append(getReadableActionName()).append('.').append(getTiming()).toString();
	}
	
	@Transient @JsonIgnore @XmlTransient
	public String getReadablePageName() {
		// Only null falls back, so an empty CN name still wins over pageName.
		return this.getPageNameCN() != null ? this.getPageNameCN() : this.getPageName();
	}
	
	@Transient @JsonIgnore @XmlTransient
	public String getReadableActionName() {
		return this.getActionNameCN() != null ? this.getActionNameCN() : this.getActionName();
	}
	
	public boolean hasScript() {
		// False for a null or empty script.
		return ZStringUtils.notEmpty(this.getScript());
	}
	
	@Override
	public PageRule clone() {
		try {
			PageRule x = (PageRule)super.clone();
			x.setId(null);
			return x;
		} catch (Exception exception) {
			throw new IllegalStateException("failed to copy " + this.getClass().getName(), exception);
		}
	}
	
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	public String getPageNameCN() {
		return pageNameCN;
	}
	public void setPageNameCN(String pageNameCN) {
		this.pageNameCN = pageNameCN;
	}
	
	public String getActionName() {
		return actionName;
	}
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	
	public String getActionNameCN() {
		return actionNameCN;
	}
	public void setActionNameCN(String actionNameCN) {
		this.actionNameCN = actionNameCN;
	}
	
	public String getTiming() {
		return timing;
	}
	public void setTiming(final String timing) {
		this.timing = timing;
	}
	
	/**
	 * Stored as a LOB and left out of JSON responses.
	 */
	@Lob
	@JsonIgnore
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	
	public String getRsvString0() {
		return rsvString0;
	}
	public void setRsvString0(String rsvString0) {
		this.rsvString0 = rsvString0;
	}
	
}
