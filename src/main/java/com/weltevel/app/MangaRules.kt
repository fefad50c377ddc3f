package com.weltevel.app

/**
 * 漫画页规则：纯图片连续拼接型页面的识别与抽图脚本（识别 → 抽图 → 上一/下一 → 目录）。
 */
object MangaRules {

    /** 判定是否漫画页（多图且像章节结构） */
    fun buildDetectJs(): String = """(function(){
  try{
    var imgs=document.querySelectorAll('img'), big=0;
    for(var i=0;i<imgs.length;i++){
      var w=imgs[i].naturalWidth||imgs[i].width||0;
      var h=imgs[i].naturalHeight||imgs[i].height||0;
      if(w>=360&&h>=360) big++;
    }
    var t=(document.body&&document.body.innerText||'').slice(0,3000);
    var kw=/(上一话|下一话|上一章|下一章|上一页|下一页|漫画|话\b|目录|共\s*\d+\s*[页图])/.test(t);
    return (big>=2&&(kw||imgs.length>=6))||big>=4;
  }catch(e){ return false; }
})();"""

    /** 抽取全部正文图片 URL + 上下章/目录链接（返回 JSON，不改 DOM） */
    fun buildSniffJs(): String = """(function(){
  try{
    var imgs=[].slice.call(document.querySelectorAll('img')), out=[];
    imgs.forEach(function(im){
      var src=im.currentSrc||im.src||im.getAttribute('data-src')||im.getAttribute('data-original')||im.getAttribute('data-url')||'';
      if(!src||/^data:/i.test(src)) return;
      var w=im.naturalWidth||im.width||0, h=im.naturalHeight||im.height||0;
      var path=(im.id||'')+' '+(im.className||'')+' '+((im.parentElement&&im.parentElement.className)||'')+' '+((im.parentElement&&im.parentElement.id)||'');
      if(/(logo|avatar|icon|adv|advert|banner|emoji|face|qrcode|qr|share|thumb|loading|placeholder)/i.test(path)) return;
      if((w>0&&w<260)||(h>0&&h<260)) return;
      src=String(src).replace(/&amp;/g,'&');
      if(out.indexOf(src)<0) out.push(src);
    });
    if(out.length<1) return null;
    function abs(h){ try{ return new URL(h,location.href).href; }catch(e){ return ''; } }
    function link(re){
      var as=document.querySelectorAll('a');
      for(var i=0;i<as.length;i++){
        var txt=(as[i].innerText||as[i].textContent||'').trim();
        if(re.test(txt)){ var u=abs(as[i].getAttribute('href')||''); if(u) return u; }
      }
      return '';
    }
    var prev=link(/^(上一话|上一章|上一页|上一回|前一话|前一章|前一页|返回上一)/);
    var next=link(/^(下一话|下一章|下一页|下一回|后一话|后一章|后一页|继续阅读)/);
    var catalog=link(/(章节目录|漫画目录|返回目录|目录|全部章节|章节列表)/);
    var book=(document.title||'漫画').replace(/[\s\-_|]+(第.{1,8}[话章节页]|.*?漫画).*$/,'').trim()||'漫画';
    var title=(document.querySelector('h1')&&document.querySelector('h1').innerText||book).trim();
    return JSON.stringify({
      manga:true, title:title, book:book, host:location.hostname, url:location.href,
      images:out, prev:prev, next:next, catalog:catalog,
      chapters:[{name:title,url:location.href,images:out}],
      strategy:'manga', wordCount:out.length
    });
  }catch(e){ return null; }
})();"""
}
