package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.util.ClassUtil;

import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache de repositorios de servicos remotos nomeados
 *
 *
 */
final class CacheServicosRemotosNomeados implements ConstantesLocais
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CacheServicosRemotosNomeados.class);
	/**
	 * Guarda o nome simples da classe local para uso em logs
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(CacheServicosRemotosNomeados.class);

	// //////////////////////////////////////////////////////////////////
	// ----------------------------------------------------------------
	// ----------------------------------------------------------------
	// tabelas de repositorio de servicos salientes
	// ----------------------------------------------------------------
	// ----------------------------------------------------------------

	/**
	 * Lista de servicos nomeados disponiveis no repositorio do Messaging para
	 * envio de mensagens. Chave: nome do servico. Valor: objeto servico
	 */
	private static HashMap listaSvcsNomIdentSaintesPorNome = new HashMap();

	/**
	 * Lista de servicos nomeados disponiveis no repositorio do Messaging para
	 * envio de mensagens. Chave: descritor do servico (string gerada por
	 * toStrChave()). Valor: objeto servico
	 */
	private static HashMap listaSvcsNomIdentSaintesPorSvc = new HashMap();

	/**
	 * Objeto de sincronizacao de acesso a lista de servicos salientes
	 */
	private static Object lockSaintes = new Object();

	// ----------------------------------------------------------------
	// tabelas de repositorio de servicos entrantes
	// ----------------------------------------------------------------

	/**
	 * Lista de servicos nomeados disponiveis no repositorio do Messaging para
	 * receber mensagens. Chave: nome do servico. Valor: objeto servico
	 */
	private static HashMap listaSvcsNomIdentEntrantesPorNome = new HashMap();

	/**
	 * Lista de servicos nomeados disponiveis no repositorio do Messaging para
	 * receber mensagens. Chave: descritor do servico (string gerada por
	 * toStrChave()). Valor: objeto servico
	 */
	private static HashMap listaSvcsNomIdentEntrantesPorSvc = new HashMap();

	/**
	 * Objeto de sincronizacao de acesso a lista de servicos entrantes
	 */
	private static Object lockEntrantes = new Object();

	// //////////////////////////////////////////////////////////////////
	// ----------------------------------------------------------------
	// ----------------------------------------------------------------
	// lista de ouvintes e eventos nos repositorios de servicos nomeados
	// ----------------------------------------------------------------
	// ----------------------------------------------------------------

	/**
	 * Lista de objetos interessados no repositorio de servicos e notificados em
	 * eventos de repositorio
	 */
	private static Vector ouvintes = new Vector();

	// ----------------------------------------------------------------
	// metodos de localizacao de nome ou servico no repositorio
	// ----------------------------------------------------------------

	/**
	 * Obtem um servico remoto nomeado identificado pelo seu nome servico
	 * 
	 * @param nomeServico
	 *            o nome do servico remoto
	 * @param sentido
	 *            identifica se o repositorio e' de servicos salientes (1) ou
	 *            entrantes (2)
	 * @return um objeto ServicoNomeado qualificado com o nome servico, o host e
	 *         o identificador de servico local ou null se o
	 *         catalogo de servicos nomeados remotos nao tem uma entrada
	 *         em seu cadastro para o nome servico
	 */
	static ServicoNomeado obterSvcNomIdentNome(String nomeServico,
			int sentido)
	{
		// Any sentido other than 2, including invalid codes, selects the outgoing table and lock.
		HashMap mapaNome = null;
		Object lock = null;

		// seleciona a tabela de nomes do sentido pedido

		if (sentido == 2)
		{
			mapaNome = listaSvcsNomIdentEntrantesPorNome;
			lock = lockEntrantes;
		}
		else
		{
			mapaNome = listaSvcsNomIdentSaintesPorNome;
			lock = lockSaintes;
		}

		// acessando tabela de nomes

		synchronized (lock)
		{
			// The read is done under the direction's lock because atualizar changes the same map
			// under it. A name that is not cached, or null, gives null. atualizar never stores a
			// null name, since its empty-string check would fail first.
			return (ServicoNomeado) mapaNome.get(nomeServico);
		}
	}

	// ----------------------------------------------------------------

	/**
	 * Localiza um servico no repositorio de servicos nomeados: pelo nome, se
	 * ja' for nomeado, ou pela String gerada por toString()
	 * 
	 * @param servico
	 *            instancia do servico ou ServicoNomeado
	 * @param sentido
	 *            identifica se o repositorio e' de servicos salientes (1) ou
	 *            entrantes (2)
	 * @return um objeto qualificado ServicoNomeado ou null se o
	 *         cadastro de servicos nomeados nao tem informacao sobre o servico
	 */
	private static ServicoNomeado obterSvcNomIdentSvc(Servico servico,
			int sentido)
	{
		// Same selection rule as obterSvcNomIdentNome: only 2 means incoming.
		HashMap mapaNome = null;
		// mapaSvc is keyed by toStrChave(), but unnamed services are looked up with toString().
		// Promotion finds an entry only when the two strings agree.
		HashMap mapaSvc = null;
		Object lock = null;

		// seleciona tabelas adequadas para procurar o servico

		if (sentido == 2)
		{
			mapaNome = listaSvcsNomIdentEntrantesPorNome;
			mapaSvc = listaSvcsNomIdentEntrantesPorSvc;
			lock = lockEntrantes;
		}
		else
		{
			mapaNome = listaSvcsNomIdentSaintesPorNome;
			mapaSvc = listaSvcsNomIdentSaintesPorSvc;
			lock = lockSaintes;
		}

		// acessando tabelas de servicos

		synchronized (lock)
		{
			// se o servico ja' for nomeado localizando-o pelo nome

			if (servico instanceof ServicoNomeado)
			{
				// A named service is matched by name alone, so a cached entry with another host or
				// identifier under that name is still returned.
				return (ServicoNomeado) mapaNome.get(((ServicoNomeado) servico)
						.getNomeServico());

			}
			else
			{
				// se nao e' nomeado buscando seu par no repositorio

				return (ServicoNomeado) mapaSvc.get(servico.toString());
			}
		}
	}

	// ----------------------------------------------------------------
	// metodos de atualizacao (inclusao ou alteracao) do repositorio
	// ----------------------------------------------------------------

	/**
	 * Atualiza no catalogo de servicos remotos nomeados uma lista de servicos
	 * nomeados, um a um; notifica eventuais ouvintes de atualizacao do
	 * catalogo de servicos.
	 * 
	 * @param servicos
	 *            vetor de servicos remotos nomeados, inclusive com host,
	 *            identificador e nome especificados
	 * @param sentido
	 *            identifica se o repositorio e' de servicos salientes (1) ou
	 *            entrantes (2)
	 */
	static void atualizar(ServicoNomeado[] servicos,
			int sentido)
	{
		// Each element is applied on its own, taking and releasing the lock per call. Listeners
		// get one notification per changed entry, and a failure part-way leaves earlier entries
		// applied. A null array fails at once.
		for (int i = 0; i < servicos.length; i++)
			atualizar(servicos[i], sentido);
	}

	// ----------------------------------------------------------------

	/**
	 * Atualiza no catalogo de servicos remotos nomeados um servico nomeado,
	 * substituindo uma entrada anterior de mesmo nome de servico; notifica
	 * eventuais ouvintes de atualizacao do catalogo de servicos.
	 * 
	 * @param servico
	 *            servico remoto nomeado, inclusive com host, identificador e
	 *            nome especificados
	 * @param sentido
	 *            identifica se o repositorio e' de servicos salientes (1) ou
	 *            entrantes (2)
	 */
	static void atualizar(ServicoNomeado servico,
			int sentido)
	{
		// não pode atualizar servico sem host, identificador ou nome

		String msgDebug = logSrc + "::atualizar() -> ";

		// Only empty strings are filtered here. Host, its address, the identifier and the name
		// must be non-null, or this line fails.
		if (servico.getHost().getEndereco().equals("")
				|| servico.getIdentificadorServico().equals("")
				|| servico.getNomeServico().equals(""))
		{
			LOGGER.info(msgDebug + "ignorando servico " + sentidoToStr(sentido) + 
					" nao identificado: " + servico.toString());
			// Rejected entries change neither table and notify no listener.
			return;
		}

		HashMap mapaNome = null;
		HashMap mapaSvc = null;
		Object lock = null;

		// seleciona as tabelas do sentido pedido

		if (sentido == 2)
		{
			mapaNome = listaSvcsNomIdentEntrantesPorNome;
			mapaSvc = listaSvcsNomIdentEntrantesPorSvc;
			lock = lockEntrantes;
		}
		else
		{
			mapaNome = listaSvcsNomIdentSaintesPorNome;
			mapaSvc = listaSvcsNomIdentSaintesPorSvc;
			lock = lockSaintes;
		}

		ServicoNomeado ant = null;

		synchronized (lock)
		{
			// se ja' existe ver se é o mesmo de novo para nao alterar nada

			ant = (ServicoNomeado) mapaNome.get(servico.getNomeServico());

			// Same name with the same toStrChave() key does nothing: no log, no table change, no
			// notification. Resending an unchanged list is quiet.
			if (ant != null && ant.toStrChave().equals(servico.toStrChave()))
			{
				// encerra atualizacao pois nao houve alteracao alguma no servico

				return;
			}

			LOGGER.info(msgDebug + "atualizando cache " +
					sentidoToStr(sentido) + " por nome com " +
					servico.toStrLog());

			// se nao é o mesmo adiciona ou substitui o servico no cache

			mapaNome.put(servico.getNomeServico(), servico);

			// The old entry's key differs from the new one, because equal keys returned above. It
			// must be dropped, or mapaSvc would keep a stale key pointing at the replaced service.
			if (ant != null)
			{
				LOGGER.info(msgDebug + "removendo " + servico.toStrLog() + 
						" do cache " + sentidoToStr(sentido) + " por svc");

				mapaSvc.remove(ant.toStrChave());
			}

			// mapaSvc holds one service per key, so a key already stored under another name is
			// overwritten here and the last write wins.
			mapaSvc.put(servico.toStrChave(), servico);

			// notifica ouvintes da alteracao que foi feita

			synchronized (ouvintes)
			{
				// chama um a um os objetos que pediram notificacao de atualizacao do cache

				for (int i = 0; i < ouvintes.size(); i++)
				{
					// Listeners run after both tables are updated, while this thread holds the
					// direction lock and the listener lock. ant is null on a first insertion. A
					// listener must not wait on other threads that take these locks.
					OuvinteCacheServicosRemotosNomeados o = (OuvinteCacheServicosRemotosNomeados) ouvintes.get(i);

					// Throwable, Errors included, is caught so one failing listener neither stops
					// the rest nor undoes the update.
					try
					{
						// notifica ouvinte da mudanca no cache

						o.notificacaoMudancaServicoRemotoNomeado(ant,
								servico,
								sentido);
					}
					catch (Throwable t)
					{
						// registra a falha do ouvinte e segue com os demais

						LOGGER.error("erro chamando ouvinte!", t);
					}
				}
			}
		}
	}

	// ----------------------------------------------------------------
	// metodos de inclusao e exclusao do objeto OuvinteCacheServicosRemotosNomeados
	// ----------------------------------------------------------------

	/**
	 * Inclui um objeto ouvinte de catalogo de servicos remotos nomeados.
	 * 
	 * @param ouvinte
	 *            referencia do ouvinte de catalogo de servicos
	 */
	static void incluirOuvinte(OuvinteCacheServicosRemotosNomeados ouvinte)
	{
		// This is the same monitor as the notification loop, so registration waits for any
		// notification in progress. Adding the same listener twice makes it notified twice.
		synchronized (ouvintes)
		{
			ouvintes.add(ouvinte);
		}
	}

	// ----------------------------------------------------------------

	/**
	 * Exclui um objeto ouvinte de catalogo de servicos remotos nomeados
	 * anteriormente solicitado com o metodo incluirOuvinte.
	 * 
	 * @param ouvinte
	 *            referencia do ouvinte de catalogo de servicos
	 */
	static void removerOuvinte(OuvinteCacheServicosRemotosNomeados ouvinte)
	{
		synchronized (ouvintes)
		{
			// Vector.remove drops only the first equal occurrence.
			ouvintes.remove(ouvinte);
		}
	}

	// ----------------------------------------------------------------

	private static String sentidoToStr(int cod)
	{
		// Used only for log text. Unknown codes print ??? although the tables treat them as
		// outgoing.
		switch (cod)
		{
			case 2:
				return "entrante";

			case 1:
				return "sainte";
		}

		return "???";
	}

	// ----------------------------------------------------------------

	/**
	 * Procura um servico nao nomeado na identificacao e devolve sua
	 * identificacao de nomeado. Se nao achou devolve o proprio nao nomeado
	 * 
	 * @param servico
	 *            um servico nao nomeado
	 * @param sentido
	 *            o sentido do repositorio a ser procurado
	 * @return o servico nomeado correspondente ao nao nomeado ou ele mesmo se
	 *         nao foi achado
	 */
	static Servico promoverSvcParaSvcNom(Servico servico,
			int sentido)
	{
		if (servico == null)
			return null;

		// se ja' e' um servico nomeado devolve ele mesmo

		if (servico instanceof ServicoNomeado)
			return servico;

		// procura o servico nomeado correspondente
		// no repositorio

		ServicoNomeado svcNom = obterSvcNomIdentSvc(servico, sentido);

		// When nothing is found the original unnamed instance is returned, so callers tell success
		// by instanceof ServicoNomeado.
		if (svcNom != null)
		{
			LOGGER.info(logSrc + "::promoverSvcParaSvcNom() -> servico '" + servico.toString() + "' promovido para '" + svcNom.toString() + "'");

			return svcNom;
		}

		// se nao foi achado devolve o servico original

		return servico;
	}

}
