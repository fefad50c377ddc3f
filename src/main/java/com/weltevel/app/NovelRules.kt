/*
 * Holds per-site CSS selector rules and builds JavaScript source strings to be evaluated inside a
 * loaded page. Each script is an immediately invoked function that returns a value and swallows
 * its own errors. A host is first mapped to a SiteRule by substring matching. The sniff and
 * catalog builders then merge learned selectors, that rule's selectors and built-in fallbacks into
 * a quoted JS array literal spliced into the template, so caller-supplied selectors are tried
 * first. Content scripts return a JSON string or null. recordReport condenses such JSON into a
 * one-line summary saved through SniffConfig.
 */
package com.weltevel.app

import android.content.Context
import org.json.JSONObject

/**
 * 站点采集规则 + 注入页面的前端提取脚本。
 *   1) buildSniffJs —— 站点规则优先选择器 + 密度打分兜底。
 *   2) buildReadabilityJs —— 拼接传入的 Readability 库代码，对页面做语义正文清洗。
 * buildSniffJs / buildCatalogJs 接受 learned 选择器，优先于内置规则。
 */
object NovelRules {

    /**
     * One site family. hosts are fragments tested with contains against the lowercased page host,
     * so only lowercase entries can ever match. content and chapterList are CSS selectors in the
     * order the injected scripts should try them. title defaults to an empty list, so a rule can
     * omit it.
     */
    data class SiteRule(
        val name: String,
        val hosts: List<String>,
        val content: List<String>,
        val chapterList: List<String>,
        val title: List<String> = emptyList()   // 可选：站点专用标题选择器
    )

    // 专用规则放前面，通用采集站放最后兜底
    val rules = listOf(
        SiteRule("神品屋系",
            listOf("shenpinwu", "shenplnwx"),
            listOf("#book_text", "#content", ".book_content_text", "#mains", "#chaptercontent"),
            listOf("#list a", "#list li a", ".listmain a", "dd a")),
        SiteRule("17mb采集系",
            listOf("17mb", "bqg", "zwdu", "shuqi", "dashu"),
            listOf("#content", "#book_text", "#chaptercontent", ".content", ".neirong", "#booktext"),
            listOf("#list dd a", ".listmain dd a", "#catalog a", ".chapter-list a")),
        SiteRule("笔趣阁系",
            listOf("biquge", "bqg", "xsbiquge", "biquges", "xbiquge", "biqu"),
            listOf("#content", "#chaptercontent", ".content", ".neirong", "#booktext", "#book_text"),
            listOf("#list dd a", ".listmain dd a", "#catalog a", ".chapter-list a")),
        SiteRule("起点/阅文",
            listOf("qidian.com", "fanqienovel.com", "yuewen"),
            listOf(".chapter-content", "#chapter-content", ".text-content", ".article-content"),
            listOf(".volume .chapter a", ".chapter-list a", "#catalog a")),
        SiteRule("纵横中文",
            listOf("zongheng.com"),
            listOf(".chapter-content", "#content", ".content"),
            listOf(".chapter-list li a", "#chapterList a")),
        SiteRule("17K小说",
            listOf("17k.com"),
            listOf(".readcontent", "#readcontent", ".content"),
            listOf(".chapter-list a", "#chapters a")),
        SiteRule("晋江文学",
            listOf("jjwxc.net"),
            listOf(".nocopy", ".noveltext", "#content"),
            listOf(".chapterlist a", "#chapterlist a")),
        SiteRule("潇湘书院",
            listOf("xxsy.net"),
            listOf(".read-content", "#content", ".content"),
            listOf(".chapter-list a", "#catalog a")),
        SiteRule("红袖添香",
            listOf("hongxiu.com"),
            listOf(".chapter-content", "#content"),
            listOf(".chapter-list a")),
        SiteRule("塔读/掌阅系",
            listOf("tadu.com", "ireader.com"),
            listOf(".chapter-content", "#content", ".content"),
            listOf(".catalog a", ".chapter-list a")),
        SiteRule("顶点/八一/笔下系",
            listOf("dingdian", "23us", "81zw", "bixia", "bidu", "pbtxt", "ddxs"),
            listOf("#contents", "#content", "#BookText", "#booktext", ".Readarea", "#htmlContent", "#contentW"),
            listOf("#list dd a", ".listmain dd a", "#catalog a", "dd a")),
        SiteRule("通用采集站",
            listOf("shu", "read", "novel", "txt", "book", "xs", "kan", "ge", "wen"),
            listOf("#content", "#book_text", ".content", "#chaptercontent", ".entry-content", "article", "#booktext"),
            listOf("#list a", ".listmain a", "#catalog a", ".chapter-list a", "dd a"))
    )

    /** 所有已知正文选择器（注入脚本按优先级逐个尝试）。 */
    val genericContent = listOf(
        "#book_text", "#booktext", "#BookText", "#content", "#contents", "#chaptercontent",
        "#chapter-content", "#htmlContent", "#contentW", "#content1", "#artibody", "#article",
        ".book_content_text", ".chapter-content", ".read-content", ".readcontent", ".Readarea",
        ".novel-content", ".novel_content", ".novelcontent", ".noveltext",
        ".neirong", "#neirong", ".entry-content", ".text-content", ".article-content", ".article-body",
        ".p-content", ".content", "#text", "#read", "#main", "#mains",
        "#nr", "#nr1", ".showtxt", "#showtxt", "article", ".article", "[itemprop=\"articleBody\"]", "main"
    )

    /**
     * Picks the rule for a page host. Every rule except the last is scanned in list order, and the
     * first one with any fragment contained in the host wins, so list order settles overlaps. A
     * host containing "bqg" gets the 17mb rule, never the 笔趣阁 rule that also lists "bqg". When
     * nothing matches, the last rule is returned without consulting its own hosts. For the current
     * list the result is therefore never null, even though the type allows it.
     */
    fun match(host: String): SiteRule? {
        // Only the host is lowercased, which lets mixed-case input match the lowercase fragments;
        // the fragments themselves are compared as written.
        val h = host.lowercase()
        // Example: a host containing "zongheng.com" has none of the fragments of the first four
        // rules and returns 纵横中文. A host with no listed fragment falls through to 通用采集站.
        return rules.dropLast(1).firstOrNull { r -> r.hosts.any { h.contains(it) } } ?: rules.last()
    }

    /**
     * 极速小说检测脚本（不解析正文，只判定长文）。
     * 启发式取并集：高密度阈值 + 章目录关键词联动 + 章节 URL 形态 + DOM 文本块结构。
     */
    fun buildDetectJs(): String = """
(function(){
  try{
    var b=document.body||document.documentElement;
    var t=(b.innerText||b.textContent||'');
    var cn=(t.match(/[\u4e00-\u9fa5]/g)||[]).length;
    var kw=/(上一章|下一章|下一页|章节目录|返回目录|最新章节|加入书签|第[0-9零一二三四五六七八九十百千]{1,7}[章节回])/.test(t.slice(0,8000));
    var u=location.href+' '+(document.title||'');
    var urlHit=/(chapter|read|book|novel|txt|\/\d+\/\d+|\/[\d_]+\.html|第.{1,7}章)/i.test(u);
    var brs=document.querySelectorAll('br').length;
    var ps=document.querySelectorAll('p').length;
    var idHit=!!document.querySelector('#book_text,#chaptercontent,#booktext,#content,.read-content,.novel-content');
    return (kw&&cn>350) || (urlHit&&cn>500) || (idHit&&cn>260&&brs>4)
        || (cn>1200&&(brs>8||ps>5)) || (kw&&cn>180&&urlHit);
  }catch(e){ return false; }
})();
    """.trimIndent()

    /**
     * 模式化前端提取器：根据模式决定候选池与打分权重，返回 JSON {title,book,url,host,chapters,strategy,sel,wordCount,lineCount,noiseCut,diag,prev,next,catalog,nextPage}。
     *       ① 克隆后剔除 script/style/导航，再按块级/br 重排真实换行，规避对浏览器 innerText 实现的依赖；
     *       ② 清洗取「干净行」判正文（评分以干净中文量×纯度为基础）；
     *       ③ 诊断：算法候选 / 规则命中 / 噪声过滤行 / 纯度 / 链接。
     */
    fun buildSniffJs(host: String, mode: String = "auto", learned: List<String> = emptyList()): String {
        // match always yields a rule here, so rule?.let always adds that rule's content selectors;
        // the safe call only satisfies the nullable return type.
        val rule = match(host)
        // LinkedHashSet keeps first-insertion order and drops repeats, which gives PREFER its
        // priority: learned selectors, then the site rule's content list, then genericContent. A
        // selector present in several lists, such as "#content", is kept only at its earliest
        // position. Each entry is wrapped in double quotes with its inner double quotes
        // backslash-escaped, so [itemprop="articleBody"] becomes "[itemprop=\"articleBody\"]". The
        // pieces are then comma-joined to form the inside of the array literal.
        val prefer = LinkedHashSet<String>().apply { addAll(learned); rule?.let { addAll(it.content) }; addAll(genericContent) }
            .joinToString(",") { "\"" + it.replace("\"", "\\\"") + "\"" }
        // mode is spliced unescaped into a JS string literal. The script treats "selector" as
        // PREFER-only scoring with weight 1.6. "density" and "strict" take the winner from the
        // block-density scan, with strict weighting it 0.9. Any other mode scores PREFER hits at
        // 1.28, density blocks at 1.0 and a JSON-LD/articleBody candidate at 1.15, then keeps the
        // top score. Worked score: 1000 clean Han characters, punctuation ratio 0.1, purity 1, 20
        // good lines and no links or short lines give 1000×1.1×1×1.24 = 1364. An id containing
        // "content" (×1.6) plus the rule weight 1.28 brings it to about 2793.
        return """
(function(){
  try{
    var MODE="$mode", PREFER=[$prefer];
    // v1.7 强适应文本提取：克隆后剔除脚本/样式/导航/页脚，把 <br>/块级元素转成换行，
    // 摆脱对浏览器 innerText 实现的依赖（各 WebView 版本差异大），并避免把 JS 代码当正文。
    function tx(el){
      if(!el) return '';
      try{
        var c=el.cloneNode(true);
        var junk=c.querySelectorAll?c.querySelectorAll('script,style,noscript,nav,header,footer,iframe,form,button,select'):[];
        for(var ji=0;ji<junk.length;ji++){ if(junk[ji].parentNode) junk[ji].parentNode.removeChild(junk[ji]); }
        if(c.querySelectorAll){
          var brs=c.querySelectorAll('br'); for(var bi=0;bi<brs.length;bi++) brs[bi].appendChild(document.createTextNode('\n'));
          var blks=c.querySelectorAll('p,div,li,dd,dt,h1,h2,h3,h4,tr');
          for(var k=0;k<blks.length;k++){ blks[k].insertBefore(document.createTextNode('\n'),blks[k].firstChild); blks[k].appendChild(document.createTextNode('\n')); }
        }
        return c.innerText || c.textContent || '';
      }catch(e){ return el.innerText||el.textContent||''; }
    }
    function abs(h){ try{ return new URL(h, location.href).href; }catch(e){ return ''; } }
    function trim(s){ return String(s).replace(/[\u00a0\u3000\ufeff]/g,' ').replace(/^[ \t\r\n]+|[ \t\r\n]+$/g,''); }
    function cn(s){ return (String(s).match(/[\u4e00-\u9fa5]/g)||[]).length; }

    // ===== 章节导航 / 分页链接（v1.7 智能章内分页识别）=====
    // 采集站常把「同章分页」伪装成「下一章」：117971181.html -> 117971181_2.html。
    // 靠 URL 规范化（去掉 _N/-N 后缀与 ?page=N）判断同章，避免把分页误当下一章导致每章只抓 1/3。
    function baseOf(u){ try{ var x=new URL(u,location.href); var p=x.pathname.replace(/[-_]\d+\.html?$/i,'').replace(/\.html?$/i,''); return x.host+p; }catch(e){ return ''; } }
    function pageNo(u){ var m=(u||'').match(/[-_](\d+)\.html?(?:\?|$)/i); if(m) return parseInt(m[1]); var q=(u||'').match(/[?&](?:page|p)=(\d+)/i); if(q) return parseInt(q[1]); return 0; }
    var selfBase=baseOf(location.href);
    function isIntraPage(u){ return !!(u && u!==location.href && baseOf(u)===selfBase && pageNo(u)>0); }
    var prev='',next='',catalog='',nextPage='';
    var links=document.querySelectorAll('a[href]');
    for(var i=0;i<links.length;i++){
      var a=links[i], t=trim(tx(a)), h=a.getAttribute('href')||'', au=abs(h);
      if(!au||/^javascript/i.test(h)) continue;
      var rel=(a.getAttribute('rel')||'').toLowerCase();
      var idc=((a.id||'')+' '+(typeof a.className==='string'?a.className:'')).toLowerCase();
      var isNavNext=/^(下一章|下章|下一回|下一节|下一部|继续阅读|下一页|下页|后一页|继续)$/.test(t)||rel==='next'||/\bnext\b/.test(idc);
      var isNavPrev=/^(上一章|上一页|上页|上一回|上一节|上一部|上章)$/.test(t)||rel==='prev'||/\bprev\b/.test(idc);
      // 同章分页优先判为 nextPage（哪怕文字写「下一章」），保证整章拼接
      if(isNavNext && isIntraPage(au)){ if(!nextPage) nextPage=au; continue; }
      if(isNavPrev && isIntraPage(au)){ continue; }
      if(!prev && isNavPrev) prev=au;
      else if(!next && isNavNext && !isIntraPage(au)) next=au;
      if(!nextPage && au!==next && /^(下一页|下页|继续|继续阅读下一页|后一页|\d+\/\d+|第\d+页)$/.test(t)) nextPage=au;
      if(!catalog && /^(目录|章节目录|返回目录|回目录|全书目录|目录页|返回书页)$/.test(t)) catalog=au;
    }
    try{
      if(window.preview_page) prev=abs(window.preview_page);
      if(window.next_page && window.next_page!==window.index_page) next=abs(window.next_page);
      if(window.index_page) catalog=abs(window.index_page);
      if(window.next_page2) nextPage=abs(window.next_page2);
    }catch(e){}

    // ===== 噪声行：精确整行/短行判定，避免误杀正文里的短对话 =====
    var NOISE_STRONG=/(请收藏|收藏本站|记住网址|牢记网址|最新网址|最新地址|无弹窗|无广告|绿色通道|手机阅读|加入书签|加入书架|投推荐票|投月票|打赏作者|章节报错|内容更新|正在手打|文字录入|本章未完|未完待续|请点击下一页|天才一秒记住|一秒记住|笔趣阁.*最新|请记住本站|域名|镜像|备用|www\.|http|m\.[a-z0-9]+\.|QQ群|微信群|公众号|加群|广告|赞助|推荐票|求订阅|求收藏|书友群|最快更新|纯文字|全文免费在线阅读|手打无错字)/i;
    var NOISE_EXACT=/^(上一章|下一章|上一页|下一页|返回目录|章节目录|目录|加入书签|设置|字体|背景|护眼|关灯|大|中|小|举报|纠错|分享|复制网址|返回顶部|第\s*\(?\s*\d+\s*[\/／]\s*\d+\s*\)?\s*页|\(\d+\/\d+\)|\d+\/\d+|[（(]\d+[\/／]\d+[)）]|\(.*\)|（.*）|\d+|[.．·\-—_=＝＊*]+)$/;
    function isNoise(line){
      if(NOISE_EXACT.test(line)) return true;
      if(NOISE_STRONG.test(line) && line.length<70) return true;   // 长正文句含这些词不删
      if(cn(line)<2 && line.length<24) return true;                 // 纯符号/数字短行
      return false;
    }

    // ===== 候选元素 → 段落（用 innerText 天然处理 <p>/<br>/嵌套）=====
    function linesOf(el){
      var t=tx(el);
      return t.split(/[\r\n]+/).map(trim).filter(function(s){return s.length>0;});
    }
    function cleanLines(el){
      var raw=linesOf(el), rawCn=0;
      for(var i=0;i<raw.length;i++) rawCn+=cn(raw[i]);
      var noise=0, clean=[], seenLast='';
      for(var j=0;j<raw.length;j++){
        var p=raw[j];
        if(isNoise(p)){ noise++; continue; }
        if(p===seenLast && p.length<40) continue;      // 连续重复行去重
        seenLast=p; clean.push(p);
      }
      var cleanCn=0, punct=0, cnTotal=0;
      for(var k=0;k<clean.length;k++){
        var q=clean[k]; cleanCn+=cn(q); cnTotal+=q.length;
        punct+=(q.match(/[，。！？；：、,.!?]/g)||[]).length;
      }
      return {lines:clean, rawCn:rawCn, cleanCn:cleanCn, cnTotal:cnTotal, punct:punct, noise:noise};
    }

    // ===== 统一打分：中文量 × 标点密度 × 纯度 × 容器权重 × 链接惩罚 =====
    function scoreOf(el, weight){
      var r=cleanLines(el);
      if(r.cleanCn<60 || r.lines.length<2) return null;
      var idc=((el.id||'')+' '+(typeof el.className==='string'?el.className:'')).toLowerCase();
      // 链接文本占比：正文里链接极少，章节列表/导航里极高
      var aText=0, as=el.querySelectorAll('a');
      for(var z=0;z<as.length;z++) aText+=tx(as[z]).length;
      var linkRatio=aText/Math.max(1,r.cnTotal);
      if(linkRatio>0.42) return null;
      var purity=r.cleanCn/Math.max(1,r.rawCn);          // <1 说明含大量被清洗掉的噪声 → 多半是外壳
      var pn=r.punct/Math.max(1,r.cleanCn);
      var good=r.lines.filter(function(s){return s.length>=12&&s.length<=260;}).length;
      // v1.7：导航短行惩罚——正文段落普遍>=12字，混入大量 <8 字短行（字体/护眼/首页/页码）说明是大外壳
      var shorty=r.lines.filter(function(s){return cn(s)<4 && s.length<10;}).length;
      var shortRatio=shorty/Math.max(1,r.lines.length);
      var navBlock=/(字体|护眼|关灯|设置|举报|加入书签|手机阅读|上一章|下一章|返回目录|首页)/.test(r.lines.slice(0,6).join(' '));
      var score=r.cleanCn*(1+Math.min(pn,0.45))*(0.45+0.55*purity)*(1+Math.min(good,40)*0.012)
                *(1-linkRatio*0.8)*(1-Math.min(shortRatio,0.5)*0.9)*(navBlock?0.6:1);
      // 强正文容器词：content/text/chapter/article 等具体词强加分；read/mains/body 等泛词弱加分（body 常是外壳）
      if(/content|book_?text|chapter|novel|article|showtxt|artibody|neirong|entry-content/i.test(idc)) score*=1.6;
      else if(/read|text|nr|mains|body/i.test(idc)) score*=1.08;
      if(/nav|menu|list|side|footer|header|comment|ad|rank|bread|recommend|tag|hot|link|tools/i.test(idc)
         && !/content|text|chapter|read/i.test(idc)) score*=0.25;
      score*=weight;
      return {score:score, r:r, name:'', purity:purity, linkRatio:linkRatio, idc:idc};
    }

    // ===== 组装候选池 =====
    var cands=[], seen={}, bySel=[], byDen=[];
    function add(el, weight, tag){
      if(!el) return;
      var key=el.tagName+'|'+(el.id||'')+'|'+(typeof el.className==='string'?el.className:'');
      var s=scoreOf(el, weight); if(!s) return;
      s.name=tag; cands.push(s);
    }
    for(var pi=0;pi<PREFER.length;pi++){
      var pe=document.querySelector(PREFER[pi]);
      if(pe){ var s=scoreOf(pe, MODE==='selector'?1.6:1.28); if(s){ s.name='规则·'+PREFER[pi]; cands.push(s); bySel.push(s); } }
    }
    if(MODE!=='selector'){
      var blocks=document.querySelectorAll('div,article,section,main,td,blockquote,body');
      for(var bi=0;bi<blocks.length;bi++){
        var el=blocks[bi];
        if(el===document.body && cands.length>0) continue;      // 有正文候选就不选整个 body
        var s2=scoreOf(el, MODE==='strict'?0.9:1.0);
        if(s2){ s2.name='密度·'+(el.id||el.tagName); cands.push(s2); byDen.push(s2); }
      }
    }
    // 语义 / JSON-LD articleBody
    var sem=null;
    try{
      var sb='', lds=document.querySelectorAll('script[type="application/ld+json"]');
      for(var li=0;li<lds.length;li++){
        var d=JSON.parse(tx(lds[li])), arr=[].concat(d);
        for(var aj=0;aj<arr.length;aj++){ if(arr[aj]&&arr[aj].articleBody) sb+='\n'+arr[aj].articleBody; }
      }
      var ab=document.querySelector('[itemprop="articleBody"],.article-body');
      if(ab) sb+='\n'+tx(ab);
      if(sb.length>180){
        var box=document.createElement('div'); box.textContent=sb;
        var ss=scoreOf(box,1.15); if(ss){ ss.name='语义/JSON-LD'; cands.push(ss); sem=ss; }
      }
    }catch(e){}

    if(!cands.length) return null;
    cands.sort(function(a,b){return b.score-a.score;});
    var win=cands[0];
    if(MODE==='density'&&byDen.length){ byDen.sort(function(a,b){return b.score-a.score;}); win=byDen[0]; }
    if(MODE==='strict'&&byDen.length){ byDen.sort(function(a,b){return b.score-a.score;}); win=byDen[0]; }
    var out=win.r.lines;
    if(!out.length) return null;
    var wordCount=0; for(var wi=0;wi<out.length;wi++) wordCount+=out[wi].length;

    // ===== 标题 / 书名 =====
    var title=trim(document.title||'正文');
    var h=document.querySelector('h1,.chapter-title,.chapter-name,.bookname,#title,.title');
    if(h){ var ht=trim(tx(h)); if(ht.length>1&&ht.length<60) title=ht; }
    title=title.replace(/[_|－][\s\S]*/,'').replace(/\s*-\s*[\s\S]*/,'').trim();
    title=title.replace(/[（(]\s*\d+\s*\/\s*\d+\s*[)）]\s*/,'').trim();
    if(!title) title='正文';
    // 正文首行若就是章节标题，去掉避免重复
    if(out.length>1 && cn(out[0])>=2 && out[0].length<50 &&
       (out[0].replace(/\s/g,'')===title.replace(/\s/g,'')||title.indexOf(out[0].replace(/\s/g,''))>=0)) out=out.slice(1);
    var book='';
    var rawTitle=document.title||'';
    var bm=rawTitle.match(/[《【]([^》】]{1,24})[》】]/); if(bm) book=bm[1];
    if(!book){
      var segs=rawTitle.split(/[_｜|]/);
      var cand=segs.length>1?segs[segs.length-1]:rawTitle;
      cand=cand.split(/\s+[-–—]\s+/)[0].split(/[,，、(（]/)[0];
      cand=cand.replace(/(最新章节|无弹窗|全文阅读|章节列表|免费在线|在线阅读|全集|完本|txt下载|手机阅读|小说|笔趣阁|神品屋|起点中文|纵横中文|17K|晋江|顶点|八一中文|笔下文学).*/i,'').trim();
      cand=cand.replace(/[（(][^)）]*[)）]/g,'').trim();
      if(cand.length>=2&&cand.length<=24&&!/^第.{1,8}[章节回卷]/.test(cand)) book=cand;
    }
    var diag='候选'+cands.length+' · 规则'+bySel.length+' · 密度'+byDen.length+
      (sem?' · 语义1':'')+' · 噪声'+win.r.noise+' · 纯度'+Math.round(win.purity*100)+'%'+
      ' · 链接'+Math.round(win.linkRatio*100)+'%';
    // v1.7：胜出选择器回传供自学习（只记来自规则/学习器的具体选择器，密度胜出无可记忆容器）
    var winSel=(win.name.indexOf('规则·')===0||win.name.indexOf('学习·')===0)?win.name.replace(/^规则·|^学习·/,''):'';
    return JSON.stringify({title:title,book:book,host:location.host,url:location.href,
      prev:prev,next:next,catalog:catalog,nextPage:nextPage,strategy:win.name,sel:winSel,
      wordCount:wordCount,lineCount:out.length,noiseCut:win.r.noise,diag:diag,
      chapters:[{name:title,text:out.join('\n')}]});
  }catch(e){ return null; }
})();
        """.trimIndent()
    }

    /**
     * 目录/章节列表提取脚本：
     *  1) 先展开折叠目录，再按学习/内置 chapterList 选择器 + 通用选择器收集章节链接，按章节序号特征打分；
     *  2) 若命中不足 3 条，兜底扫描 dl/ul/ol/.list 等容器，取章节链接最多的一组；
     *  3) 同一 URL 去重、过滤噪声入口（推荐/排行等），并识别目录分页。
     * 输出 {title,host,isCatalog,pages,chapters:[{name,url}],sel}。
     */
    fun buildCatalogJs(host: String, learned: List<String> = emptyList()): String {
        // Same host lookup as buildSniffJs, but only the matched rule's chapterList selectors are
        // used here.
        val rule = match(host)
        // Ordering is learned selectors, then the rule's chapterList, then the fixed list below. A
        // selector such as "#list dd a", which appears in several rule lists and in the fixed
        // list, stays at its first position. The set is serialised into the sels array literal the
        // same way PREFER is.
        val sels = LinkedHashSet<String>().apply {
            // chapterList is a non-null list, so every matched rule contributes all of its chapter
            // selectors ahead of the fixed ones.
            addAll(learned); rule?.chapterList?.let { addAll(it) }
            // The script evaluates selectors in this order and keeps a link only when chapScore
            // reaches 2. Text "第12章 …" linking to a path ending "/1234.html" scores 5 + 2 + 1 = 8.
            // A two-character label on a non-numeric URL scores 1 and is dropped. A selector
            // replaces the current best only with more kept links, or as many with a higher score
            // sum. The loop stops once the best group exceeds 30 links, so broad entries like "ul
            // li a" run only when earlier selectors found 30 or fewer, and can then win by sheer
            // count.
            addAll(listOf(
                "#list a", ".listmain a", "#catalog a", ".chapter-list a",
                "#list dd a", ".listmain dd a", "dd a", "dl dd a", ".directory a",
                "#chapterlist a", "#chapterlist dd a", ".volume a", "#chapters a",
                // 后备通用选择器：覆盖目录被 ul/ol/table/article 包裹、或类名杂乱的站点
                ".mulu a", ".book_last a", ".booklist a", ".chapter a",
                "ul li a", "ol li a", "table a", "article a"
            ))
        }.joinToString(",") { "\"" + it.replace("\"", "\\\"") + "\"" }

        // The script first clicks, in at most three rounds, short expander elements whose href is
        // absent or javascript:, tagging each with __lbexp so it is clicked once. When fewer than
        // 3 chapter links are found, dl/ul/ol and similar containers are scanned instead.
        // Pagination links are gathered from URL patterns, page query parameters, numeric or
        // next/last anchor text and select options. The first numbered page link up to 300 is
        // expanded to every page from 1 to its number except the current one. When the current URL
        // lacks that pattern, it counts as page 1, so a link ending "_5.html" adds "_2.html"
        // through "_5.html". isCatalog needs 3 or more chapters.
        return """
(function(){
  try{
    var base=location.href, sels=[$sels], seen={}, best=[], bestSel='', bestScore=-1;
    function norm(h){ try{ return new URL(h,base).href; }catch(e){ return ''; } }
    /* v1.8：展开「展开全部章节/查看全部目录」类按钮，折叠目录先展开再抓 */
    function expandAll(){
      var BTN=/^(展开|全部|查看全部|更多章节|显示全部|全文目录|展开全部|查看全部章节|更多)$/;
      for(var r=0;r<3;r++){
        var clicked=0;
        document.querySelectorAll('a,button,span').forEach(function(e){
          if(e.__lbexp) return;
          var t=(e.innerText||e.textContent||'').trim();
          if(t.length>10||!BTN.test(t)) return;
          var href=e.getAttribute&&e.getAttribute('href')||'';
          if(href&&!/^javascript/i.test(href)) return;   // 有真实链接的不点，避免跳走
          e.__lbexp=1; try{ e.click(); clicked++; }catch(x){}
        });
        if(!clicked) break;
      }
    }
    try{ expandAll(); }catch(e){}
    var BAD=/(最新章节|最新列表|排行榜|推荐|完本|专题|书评|书架|排行|下载|app|客户端|二维码|公众号|我的书架|回到首页|搜索)/;
    // 章节序号特征：第N章 / N章 / 第N回 / 纯数字开头 / 数字.html —— 用于给候选链接打分
    function chapScore(t,u){
      var s=0;
      if(/第\s*[0-9零一二三四五六七八九十百千两]+\s*[章节回卷话篇部集]/i.test(t)) s+=5;
      else if(/^[0-9零一二三四五六七八九十百千两]{1,5}\s*[章节回卷话篇部集]/.test(t)) s+=4;
      else if(/^\d{1,5}[\.、,，:：\s]/.test(t)) s+=2;
      else if(/(最新)?第?\s*\d+\s*[章节回卷话篇]/.test(t)) s+=3;
      if(/番外|序章|楔子|尾声|后记|结局|完结/.test(t)) s+=3;
      if(/\/\d{4,}\.html?|\/\d+\/\d+\.html?|\d+\.html?$/i.test(u)) s+=2;
      if(t.length>=2&&t.length<=50) s+=1;
      return s;
    }
    function collect(root, selName){
      var as=root.querySelectorAll?root.querySelectorAll('a[href]'):[], out=[], localSeen={};
      for(var j=0;j<as.length;j++){
        var a=as[j], t=(a.innerText||a.textContent||'').trim();
        var href=a.getAttribute('href');
        if(!href||/^javascript/i.test(href)||t.length<1||t.length>60||BAD.test(t)) continue;
        var u=norm(href); if(!u) continue;
        var sc=chapScore(t,u); if(sc<2) continue;
        if(seen[u]||localSeen[u]) continue;
        localSeen[u]=1;
        out.push({name:t,url:u,sc:sc});
      }
      return out;
    }
    // 先按已知/学习的选择器取
    for(var i=0;i<sels.length;i++){
      var nodes=document.querySelectorAll(sels[i]);
      var out=[], got={};
      for(var k=0;k<nodes.length;k++){
        var one=[];
        // 单个容器节点：只取它自己及其 a（避免 collect 又全页扫）
        if(nodes[k].tagName!=='A'){
          var as2=nodes[k].querySelectorAll?nodes[k].querySelectorAll('a[href]'):[];
          var lk={};
          for(var q=0;q<as2.length;q++){
            var t2=(as2[q].innerText||as2[q].textContent||'').trim(), hf=as2[q].getAttribute('href');
            if(!hf||/^javascript/i.test(hf)||t2.length<1||t2.length>60||BAD.test(t2)) continue;
            var u2=norm(hf); if(!u2) continue;
            var sc2=chapScore(t2,u2); if(sc2<2) continue;
            if(seen[u2]||lk[u2]) continue; lk[u2]=1;
            one.push({name:t2,url:u2,sc:sc2});
          }
        } else {
          var ta=(nodes[k].innerText||nodes[k].textContent||'').trim(), ha=nodes[k].getAttribute('href');
          if(ha&&!/^javascript/i.test(ha)&&ta.length>=1&&ta.length<=60&&!BAD.test(ta)){
            var ua=norm(ha); if(ua&&!seen[ua]&&chapScore(ta,ua)>=2) one=[{name:ta,url:ua,sc:chapScore(ta,ua)}];
          }
        }
        for(var m=0;m<one.length;m++){ if(got[one[m].url]) continue; got[one[m].url]=1; out.push(one[m]); }
      }
      // 评分优先：同等数量下取章节序号特征更强的一组
      var scoreSum=0; for(var z=0;z<out.length;z++) scoreSum+=out[z].sc;
      if(out.length>best.length || (out.length===best.length && scoreSum>bestScore)){
        best=out; bestSel=sels[i]; bestScore=scoreSum;
      }
      if(best.length>30) break;
    }
    // 兜底：已知选择器都没命中时，扫所有 dl/ul/ol/.list 容器，取章节链接最多的一组
    if(best.length<3){
      var boxes=document.querySelectorAll('dl,ul,ol,.list,.listmain,.mulu,.directory,article,main');
      for(var b=0;b<boxes.length;b++){
        var o2=collect(boxes[b],''); var s2=0; for(var y=0;y<o2.length;y++) s2+=o2[y].sc;
        if(o2.length>best.length || (o2.length===best.length&&s2>bestScore)){
          best=o2; bestSel=(boxes[b].id?'#'+boxes[b].id:'')+(boxes[b].className&&typeof boxes[b].className==='string'?'.'+boxes[b].className.trim().split(/\s+/)[0]:'')||boxes[b].tagName.toLowerCase();
          bestScore=s2;
        }
      }
    }
    // 清掉 score 字段，按文档顺序输出
    for(var w=0;w<best.length;w++){ seen[best[w].url]=1; }
    var chapters=best.map(function(c){ return {name:c.name,url:c.url}; });
    /* v1.8 宽模式目录分页：URL数字模式 + ?page/p/n=N + 纯数字/下一页/尾页锚文本 + select option，
       并从「尾页」反推补齐中间缺页——覆盖 index_2/list-2/123_2.html/第2页等各种写法 */
    function hostOf(u){ try{ return new URL(u,base).host; }catch(e){ return ''; } }
    var selfHost=hostOf(base), pg={};
    function patternize(u){ return u.replace(/([-_\/]?)(\d+)(\.s?html?)?(\?|$)/i,function(m,p1,p2,p3,p4){ return p1+'{N}'+(p3||'')+(p4==='?'?'?':''); }); }
    var selfPat=patternize(base.split('?')[0]);
    var NUMTXT=/^\d{1,4}$/, NEXTTXT=/^(下一页|下页|next|>>|>|›)/i, LASTTXT=/^(尾页|末页|last)/i;
    document.querySelectorAll('a[href]').forEach(function(a){
      var h=a.getAttribute('href')||''; if(!h||/^javascript/i.test(h)) return;
      var u=norm(h); if(!u||hostOf(u)!==selfHost) return;
      var t=(a.innerText||a.textContent||'').trim(), np=u.split('?')[0];
      if(selfPat.indexOf('{N}')>=0 && patternize(np)===selfPat && np!==base.split('?')[0]){ pg[u]=1; return; }
      if(/[?&](page|p|n|pn|num)=\d+/i.test(u) && np===base.split('?')[0]){ pg[u]=1; return; }
      if(NUMTXT.test(t)||NEXTTXT.test(t)||LASTTXT.test(t)){
        var box=a.closest?a.closest('.page,.pages,.pagelist,.pagination,#page,#pages,.page_fenye,.option,footer'):null;
        var near=box&&box.querySelectorAll&&box.querySelectorAll('a').length>=2;
        if(near||NEXTTXT.test(t)||LASTTXT.test(t)) pg[u]=1;
      }
    });
    document.querySelectorAll('select option[value]').forEach(function(e){
      var h=e.getAttribute('value')||''; if(/(index|page|list)?_?\d+\.s?html|[?&](page|p|n)=\d+/i.test(h)){ var u=norm(h); if(u&&u!==base) pg[u]=1; }
    });
    /* 尾页反推补齐中间页 */
    var pgKeys=Object.keys(pg);
    for(var pi=0;pi<pgKeys.length;pi++){
      var lastM=pgKeys[pi].match(/([-_\/])(\d{1,4})(\.s?html?)?$/i)||pgKeys[pi].match(/[?&](?:page|p|n|pn|num)=(\d+)/i);
      if(!lastM) continue;
      var lastN=parseInt(lastM[2]||lastM[1],10); if(!lastN||lastN>300) continue;
      // 页码取自尾页链接（末尾数字或 page 参数）；当前页与尾页同一写法时，它末尾的数字才是当前页码，否则当第 1 页
      var pathPg=lastM[2]!==undefined;
      var curM=pathPg?(patternize(base.split('?')[0])===patternize(pgKeys[pi])&&base.split('?')[0].match(/([-_\/])(\d{1,4})(\.s?html?)?$/i)):base.match(/[?&](?:page|p|n|pn|num)=(\d+)/i);
      var curN=parseInt(curM?(curM[2]||curM[1]):'1',10)||1;
      for(var pn2=1;pn2<=lastN;pn2++){
        if(pn2===curN) continue;
        var cand=pathPg?pgKeys[pi].replace(/([-_\/])\d{1,4}(\.s?html?)?$/i,'$1'+pn2+'$2'):pgKeys[pi].replace(/([?&](?:page|p|n|pn|num)=)\d+/i,'$1'+pn2);
        if(cand&&cand!==base.split('?')[0]) pg[cand]=1;
      }
      break;
    }
    var pages=Object.keys(pg);
    return JSON.stringify({title:document.title,host:location.host,
      isCatalog:chapters.length>=3, pages:pages.slice(0,300), chapters:chapters.slice(0,3000), sel:bestSel});
  }catch(e){ return null; }
})();
        """.trimIndent()
    }

    /**
     * 强适应引擎脚本（Readability）：
     *  - 克隆 DOM（不破坏原页）→ new Readability(doc).parse()
     *  - 提取纯净 textContent，按中文量估算正文长度
     *  - 同时扫描原 DOM 的导航链接，补全上一章/下一章/目录
     */
    fun buildReadabilityJs(libCode: String): String = libCode + "\n" + """
(function(){
  try{
    var doc=document.cloneNode(true);
    var reader=new Readability(doc,{charThreshold:120,nbTopCandidates:6});
    var art=reader.parse();
    if(!art) return null;
    var raw=art.textContent||'';
    // Readability 的 textContent 段落可能是空格/多换行，规整成一行一段
    var lines=raw.split(/\r?\n+/).map(function(s){
      s=String(s).replace(/[\u00a0\u3000\ufeff]/g,' ').replace(/[ \t]+/g,' ').trim();
      // 去行内分页标记「第(1/3)页 / (1/3) / 1/3」
      s=s.replace(/第?\s*\(\s*\d+\s*\/\s*\d+\s*\)\s*页?/g,'').replace(/\b\d+\s*\/\s*\d+\b/g,'').trim();
      // 去行首重复的整段章标题串：「第1章 为了xx 第1章 为了xx 正文」→「第1章 为了xx 正文」
      for(var rep=0; rep<3; rep++){
        var m=s.match(/^(第\s*[0-9零一二三四五六七八九十百千]+\s*[章节回卷话篇](?:\s+[^\s]+?){1,8}?)\s+(第\s*[0-9零一二三四五六七八九十百千]+\s*[章节回卷话篇])/);
        if(m && m[1].indexOf(m[2])>=0){ s=s.slice(m[1].length).trim(); } else break;
      }
      return s;
    }).filter(function(s){ return s.length>0; });
    // 再过一遍明显噪声行（与自研引擎同款关键词，防止 Readability 偶尔残留推广条）
    var BAD=/^(上一章|下一章|上一页|下一页|返回目录|章节目录|目录|加入书签|举报|纠错|分享|复制网址|返回顶部)$/;
    var STRONG=/(请收藏|收藏本站|记住网址|最新网址|最新地址|无弹窗|无广告|手机阅读|加入书签|投推荐票|本章未完|未完待续|请点击下一页|一秒记住|请记住本站|QQ群|微信群|公众号|www\.|https?:\/\/)/i;
    lines=lines.filter(function(s){
      if(BAD.test(s)) return false;
      if(STRONG.test(s) && s.length<70) return false;
      // 纯章标题行（含重复标题）不进正文——阅读器顶栏已显示标题
      if(s.length<=40 && /^第\s*[0-9零一二三四五六七八九十百千]+\s*[章节回卷话篇]/.test(s)) return false;
      return true;
    });
    var text=lines.join('\n');
    var wc=(text.match(/[\u4e00-\u9fa5]/g)||[]).length;
    // 标题：优先章节标题（含「第N章」），否则 Readability 的 title
    var title=art.title||document.title||'正文';
    var m=title.match(/第\s*[0-9零一二三四五六七八九十百千]+\s*[章节回卷话篇][^_|-]*/);
    if(m) title=m[0].trim();
    // 导航链接：从原 DOM 提取
    function abs(h){ try{ return new URL(h,location.href).href; }catch(e){ return ''; } }
    function baseOf(u){ try{ var x=new URL(u,location.href); return x.host+x.pathname.replace(/[-_]\d+\.html?$/i,'').replace(/\.html?$/i,''); }catch(e){ return ''; } }
    function pageNo(u){ var a=(u||'').match(/[-_](\d+)\.html?(?:\?|$)/i); if(a) return parseInt(a[1]); var q=(u||'').match(/[?&](?:page|p)=(\d+)/i); if(q) return parseInt(q[1]); return 0; }
    var selfBase=baseOf(location.href);
    var prev='',next='',catalog='',nextPage='';
    var as=document.querySelectorAll('a[href]');
    for(var i=0;i<as.length;i++){
      var a=as[i], t=String(a.innerText||a.textContent||'').trim(), au=abs(a.getAttribute('href')||'');
      if(!au) continue;
      var intra=(au!==location.href && baseOf(au)===selfBase && pageNo(au)>0);
      if(/^(下一章|下章|下一回|继续阅读|下一页|下页)$/.test(t)){ if(intra){ if(!nextPage) nextPage=au; } else if(!next) next=au; }
      else if(/^(上一章|上一页|上章)$/.test(t)){ if(!intra && !prev) prev=au; }
      else if(/^(目录|章节目录|返回目录|全书目录)$/.test(t)){ if(!catalog) catalog=au; }
    }
    return JSON.stringify({title:title,book:'',host:location.host,url:location.href,
      prev:prev,next:next,catalog:catalog,nextPage:nextPage,strategy:'readability',
      wordCount:wc,lineCount:lines.length,noiseCut:0,
      diag:'Readability',sel:'.readability',manga:false,
      chapters:[{name:title,text:text}],content:text});
  }catch(e){ return null; }
})();
        """.trimIndent()

    /** 记录本次采集的策略/诊断报告。 */
    fun recordReport(ctx: Context, decodedJson: String?) {
        // Only a JSON object is processed. Null, blank text, or anything not starting with "{" (a
        // bare null, a quoted string, text with leading spaces) returns without saving a report.
        if (decodedJson.isNullOrBlank() || !decodedJson.startsWith("{")) return
        // Any exception, including a JSONException from malformed text, is swallowed by the catch
        // below, so a bad payload saves no report and never reaches the caller.
        try {
            // Text that starts with "{" but is truncated or otherwise not valid JSON throws here
            // and ends in the catch.
            val o = JSONObject(decodedJson)
            // The opt getters fall back to the given defaults when a key is missing, so a partial
            // object still yields a report with "未知策略" as the strategy.
            val s = o.optString("strategy", "未知策略")
            // optInt also returns 0 when the value is present but cannot be read as a number.
            val wc = o.optInt("wordCount", 0)
            val ln = o.optInt("lineCount", 0)
            // diag becomes an empty string when absent, and the blank check below then drops the
            // trailing diag segment entirely.
            val diag = o.optString("diag", "")
            // title is inserted verbatim; it is the chapter title chosen by the content script
            // after its own cleanup.
            val ti = o.optString("title", "")
            // The mode label comes from SniffConfig when the report is recorded, not from the
            // JSON; neither content script writes a mode field into its result.
            val m = SniffConfig.current(ctx)
            // Example: strategy "readability", 3000 characters in 80 lines and title T give "模式 …
            // · 策略「readability」· 3000字/80段 · T · Readability". The if-expression is the right
            // operand of +, so only the diag segment is conditional while the rest is always
            // written.
            SniffConfig.saveReport(ctx, "模式 ${modeLabel(m)} · 策略「$s」· ${wc}字/${ln}段 · $ti" +
                if (diag.isNotBlank()) " · $diag" else "")
        } catch (e: Exception) { /* 忽略解析异常 */ }
    }

    /**
     * Looks the id up in SniffConfig.MODES and returns that entry's name. An id with no matching
     * entry is shown as the raw id itself, so the report still carries something readable.
     */
    fun modeLabel(mode: String): String = SniffConfig.MODES.find { it.id == mode }?.name ?: mode
}
